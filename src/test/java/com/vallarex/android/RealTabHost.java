package com.vallarex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tab hosts as on a device. Robolectric's own shadows of TabActivity, TabHost and TabSpec only
 * record tab specs: these replace them with shadows that add nothing, so the framework's tab host
 * and tab widget run; and the activities of the tabs are started as Robolectric starts
 * activities, with the tab activity as their parent (robolectric.properties names them).
 */
public final class RealTabHost {
	private RealTabHost() {
	}

	@Implements(TabHost.class)
	public static class RealTabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class TabChildren {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, Activity> children = new HashMap<String, Activity>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			current = children.get(id);
			if (current == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
				shadowOf(controller.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
				current = controller.create().start().postCreate(null).resume().get();
				children.put(id, current);
			}
			return current.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.get(id);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}
}
