/*
 * Plain holder for the empty-state panel's message and three flags, each deciding whether its
 * button is visible. The constructor sets every public field.
 */
package com.vallarex.android.app.renderer;

public class EmptyCheckinOrFriendRequiredViewRenderer_RenderData {
	public String Text;
	public boolean ShowCheckin;
	public boolean ShowFindFriend;
	public boolean ShowStartChat;

	public EmptyCheckinOrFriendRequiredViewRenderer_RenderData(String text,
			boolean showCheckin,
			boolean showFindFriend,
			boolean showStartChat){
		Text = text;
		ShowCheckin = showCheckin;
		ShowFindFriend = showFindFriend;
		ShowStartChat = showStartChat;
	}
}
