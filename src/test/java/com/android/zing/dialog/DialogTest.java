/*
 * Shows two dialogs over a started app. The first is a login dialog whose close button, once its
 * image loads, is 50 wide and on click dismisses the dialog and reports cancel. The second is a
 * billing dialog sized to the whole screen with no image view in its content.
 */
package com.android.zing.dialog;

import static com.dorvito.armedwarriors.TestSupport.*;
import static org.junit.Assert.*;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.zing.lang.LanguageEnum;
import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Recorders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

	@Test
	public void closeButtonGetsItsImageThroughTheStubAndCloses() throws Exception {
		BaseActivity activity = startApp();
		Recorders.Login login = new Recorders.Login();
		ZME_Dialog dialog = new ZME_Dialog(activity, base + "/oauth/authorize", login, true, LanguageEnum.EN);
		dialog.show();
		ImageView close = find(dialog.mContent, ImageView.class);
		// The close button's image arrives asynchronously, so the looper runs until a drawable is
		// set before the size is checked.
		idleUntil(() -> close.getDrawable() != null);
		assertEquals(50, close.getLayoutParams().width);
		close.performClick();
		assertFalse(dialog.isShowing());
		assertTrue(login.calls.contains("cancel"));
	}

	@Test
	public void fullscreenDialogOpensAtTheScreensSize() throws Exception {
		BaseActivity activity = startApp();
		DB_Dialog dialog = new DB_Dialog(activity, base + "/paygate/chonkenhthanhtoan", null, LanguageEnum.VI);
		dialog.show();
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams size = dialog.mContent.getLayoutParams();
		assertEquals(screen.widthPixels, size.width);
		assertEquals(screen.heightPixels, size.height);
		// find returns null when no ImageView is in the content tree, which is how the absence of
		// a close button is checked.
		assertNull(find(dialog.mContent, ImageView.class));
	}
}
