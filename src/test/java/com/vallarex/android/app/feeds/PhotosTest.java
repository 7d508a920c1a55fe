/*
 * Robolectric tests of photos. addPhoto gives alice's 咖啡不错 check-in an image in the server world.
 * One test reaches that photo from her ME tab and follows it to the activity detail, the photo
 * viewer and the comment form. Another lists it under a place's photos tab as bob. The last test
 * calls UIHelper.renderImageView directly on bare ImageViews to check that a view given back its
 * cached image keeps it while another download for that view is still pending.
 */
package com.vallarex.android.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.ActivityDetailActivity;
import com.vallarex.android.app.activity.CommentFormActivity;
import com.vallarex.android.app.activity.PhotoListActivity;
import com.vallarex.android.app.activity.PhotoViewActivity;
import com.vallarex.android.common.data.PlaceDetail;
import com.vallarex.android.common.util.UIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.World;

/** Photos of a user or a place; a photo opens its activity, whose image opens the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@Test
	public void profilePhotoCellListsPhotosAndAPhotoOpensItsActivityAndTheViewer() throws Exception {
		StandInServer server = TestSupport.startServer();
		addPhoto(server);
		Activity me = TestSupport.tab(TestSupport.dashboard("alice", "alice123"), "dashboard_me");
		TestSupport.rowView(me, "照片: 1").findViewById(R.id.photo_button).performClick();
		Activity photos = TestSupport.awaitNext(me, PhotoListActivity.class);
		// My own photo list is titled 我的照片 rather than with a user name.
		assertEquals("我的照片", ((TextView) photos.findViewById(R.id.navigationBar_ownerName)).getText().toString());
		TestSupport.tapRow(photos, "咖啡不错");
		Activity detail = TestSupport.awaitNext(photos, ActivityDetailActivity.class);

		// The row's image2 view is visible only because the activity now has a photoPath.
		View image = TestSupport.rowView(detail, "“咖啡不错”").findViewById(R.id.image2);
		assertEquals(View.VISIBLE, image.getVisibility());
		image.performClick();
		Activity viewer = TestSupport.awaitNext(detail, PhotoViewActivity.class);
		assertEquals("咖啡不错", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		// The viewer receives the image's address in its intent, ending with the path addPhoto
		// stored.
		assertTrue(viewer.getIntent().getStringExtra("image").endsWith("/photo/1.jpg"));

		View camera = TestSupport.rowView(detail, "“咖啡不错”").findViewById(R.id.cameraButton);
		assertEquals(View.VISIBLE, camera.getVisibility());
		camera.performClick();
		Intent form = TestSupport.awaitStarted(detail, CommentFormActivity.class);
		assertEquals(1, ((PlaceDetail) form.getSerializableExtra("placeinfo")).getId());
		// The camera button opens the comment form for the activity's place, here place 1, with
		// the takephoto flag set.
		assertTrue(form.getBooleanExtra("takephoto", false));
	}

	@Test
	public void placePhotoTabListsThePlacesPhotos() throws Exception {
		StandInServer server = TestSupport.startServer();
		addPhoto(server);
		TestSupport.dashboard("bob", "bob12345");
		TabActivity place = (TabActivity) TestSupport.start(TestSupport.link("molitown://place/1"));
		Activity photos = TestSupport.tab(place, "photos");
		// The place screen is a TabActivity whose photos tab hosts a PhotoListActivity.
		assertEquals(PhotoListActivity.class, photos.getClass());
		TestSupport.awaitRow(photos, "这里的照片");
		assertTrue(Screens.rows(photos).contains("添加照片"));
		TestSupport.tapRow(photos, "咖啡不错");
		TestSupport.awaitStarted(photos, ActivityDetailActivity.class);
	}

	/** alice's check-in at 人民广场咖啡馆 gets a photo. */
	private static void addPhoto(StandInServer server) {
		synchronized (server.world()) {
			for (World.Activity a : server.world().activities) {
				if ("咖啡不错".equals(a.result)) {
					// Each photo's path is its 1-based position in the photos list, so the first
					// one added becomes /photo/1.jpg, which the viewer check expects.
					server.world().photos.add(new byte[] { 1, 2, 3 });
					a.photoPath = "/photo/" + server.world().photos.size() + ".jpg";
				}
			}
		}
	}

	@Test
	public void aViewGivenACachedImageWhileAnotherIsDownloadingKeepsTheCachedOne() throws Exception {
		StandInServer server = TestSupport.startServer();
		// The address uses the server's host, so the download reaches the test server.
		String cached = "http://" + server.host() + "/image/cached.png";
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		ImageView next = new ImageView(RuntimeEnvironment.getApplication());
		UIHelper.renderImageView(view, cached);
		TestSupport.await("the first image", () -> view.getDrawable() instanceof BitmapDrawable);
		// The bitmap is kept so it can be compared by identity at the end.
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();

		// the row is reused: another image starts downloading, then the cached one is shown again
		UIHelper.renderImageView(view, "http://" + server.host() + "/image/other.png");
		UIHelper.renderImageView(view, cached);
		UIHelper.renderImageView(next, "http://" + server.host() + "/image/next.png");
		// Waiting for a later download gives the pending other.png time to arrive; had it been
		// drawn into the view, the view's bitmap would no longer be the same object.
		TestSupport.await("the next row's image", () -> next.getDrawable() instanceof BitmapDrawable);
		assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
