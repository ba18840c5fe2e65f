/*
 * Checks the update offer against the stub forum server. Once the server reports a newer version
 * code, the splash shows the server's release notes in a dialog. Its OK button starts an
 * ACTION_VIEW intent on the server's apk download address and finishes the splash.
 */
package com.belrimex.yznews.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateTest extends AppTestBase {

	@Test
	public void newerServerVersionOffersTheUpdateWhoseOkOpensTheApk() {
		// Version code 2 is what makes the server's version count as newer in this test.
		server.setVersionCode(2);
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		// The dialog only appears after the asynchronous version check, so the test polls the
		// shadow's last shown dialog id.
		waitFor(() -> shadowOf(start).getLastShownDialogId() != null);
		AlertDialog dialog = shownDialog(start);
		assertEquals("1. 新增图片频道\n2. 修复若干已知问题",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Draining the main looper runs the work posted by the click before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = nextStarted(start);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1:" + server.port() + "/download/yznews.apk", open.getDataString());
		assertTrue(start.isFinishing());
	}
}
