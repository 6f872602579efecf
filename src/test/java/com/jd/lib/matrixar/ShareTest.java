/*
 * Tests ShareActivity, which start opens with the isVideo, activityId and sourcePath extras, for
 * pictures and videos. Work the activity posts to its own handler looper is run by idling that
 * looper and then the main looper; answers that arrive from the network are awaited with
 * TestSupport.waitFor. shared reads the chooser's ACTION_SEND text, whose four lines are title,
 * description, share URL and image URL, and read fetches those URLs. saved checks that the gallery
 * folder holds exactly one file and that its name matches a pattern. setUp starts the backend
 * before each test.
 */
package com.jd.lib.matrixar;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.util.FileUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.nio.file.Files;

/** The share screen shows, saves, shares and rescans a capture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private static final String[] PERM = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private backend.BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    @Test
    public void imageShowsAndSavesToGalleryOnceAfterPermission() throws Exception {
        File src = jpeg();
        // jpeg makes a 40x30 picture, so an intrinsic width of 40 shows the file itself was
        // decoded.
        ShareActivity a = start(false, src, 11);
        ImageView iv = a.findViewById(R.id.shared_image_view);
        assertEquals(View.VISIBLE, iv.getVisibility());
        assertEquals(40, iv.getDrawable().getIntrinsicWidth());

        // Without storage permission, a save first asks for it.
        click(a, R.id.share_save_btn);
        var req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(PERM, req.requestedPermissions);
        // Granted before the result, so the activity sees the permission once the grant arrives.
        shadowOf(a.getApplication()).grantPermissions(PERM);
        a.onRequestPermissionsResult(req.requestCode, PERM, new int[]{PERMISSION_GRANTED});
        idle(a);
        // The name pattern is ARIMG_, 8 digits, an underscore and 6 digits; the content must be
        // byte-for-byte the source.
        File saved = saved("ARIMG_\\d{8}_\\d{6}\\.jpg");
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        // The icon field is read by reflection to see that the saved icon replaced the old one.
        assertEquals(R.drawable.icon_saved, (int) ReflectionHelpers.getField(a.savedImageView, "mResource"));
        assertEquals("保存成功", toast());
        // A second save must not add a file: the scanner still knows one path.
        click(a, R.id.share_save_btn);
        idle(a);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    @Test
    public void shareUploadsUnderLoadingThenReusesAnswer() throws Exception {
        ShareActivity a = start(false, jpeg(), 11);
        click(a, R.id.share_btn);
        // Runs the upload step on the handler looper, then one main task, so the loading view
        // shows before the answer comes.
        shadowOf(a.messageHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, a.recogAnimateBg.getVisibility());
        // While loading, share, save and rescan do nothing: no finish and no permission request.
        for (int id : new int[]{R.id.share_btn, R.id.share_save_btn, R.id.share_rescan_btn}) {
            click(a, id);
        }
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getLastRequestedPermission());

        String[] text = shared(a);
        assertNotEquals(View.VISIBLE, a.recogAnimateBg.getVisibility());
        assertEquals("我的AR瞬间", text[0]);
        assertEquals("快来和我一起扫一扫，玩AR！", text[1]);
        // For a picture, the share URL and the image URL are the same, and that file decodes to
        // width 40.
        assertEquals(text[2], text[3]);
        assertEquals(40, bitmap(read(text[2])).getWidth());
        // shared took the chooser, so no other activity was started.
        assertNull(shadowOf(a).getNextStartedActivity());

        click(a, R.id.share_btn);
        idle(a);
        // A second share reuses the first answer, giving the same four lines.
        assertArrayEquals(text, shared(a));
    }

    @Test
    public void failedUploadShowsToastAndHidesLoading() throws Exception {
        // Binds a free port and closes it again, so the upload goes to a port where nothing
        // listens.
        try (ServerSocket s = new ServerSocket(0)) {
            Config.serverUrl = "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
        ShareActivity a = start(false, jpeg(), 11);
        click(a, R.id.share_btn);
        assertTrue(TestSupport.waitFor(() -> "分享失败".equals(toast()), 10000));
        assertNotEquals(View.VISIBLE, a.recogAnimateBg.getVisibility());
    }

    @Test
    public void missingFileShowsToasts() {
        // A missing file toasts once on open and again on share, and no chooser starts.
        ShareActivity a = start(false, file("none.jpg"), 11);
        assertEquals("图片文件不存在", toast());
        click(a, R.id.share_btn);
        idle(a);
        assertEquals("文件不存在", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void rescanReportsAndCloses() throws Exception {
        ShareActivity a = start(false, jpeg(), 23);
        // Rescan finishes the screen at once and reports type 106 with the activity id 23.
        click(a, R.id.share_rescan_btn);
        assertTrue(a.isFinishing());
        assertTrue(TestSupport.waitFor(() -> server.reports().stream().anyMatch(
                r -> r.contains("\"type\":106,\"text\":\"\",\"id\":23")), 10000));
    }

    @Test
    public void deniedSavesNothingAndFailedCopyCanBeRetried() throws Exception {
        ShareActivity a = start(false, jpeg(), 11);
        click(a, R.id.share_save_btn);
        var req = shadowOf(a).getLastRequestedPermission();
        // A refusal saves nothing and shows no toast.
        a.onRequestPermissionsResult(req.requestCode, PERM, new int[]{PERMISSION_DENIED});
        idle(a);
        assertEquals(0, ShadowToast.shownToastCount());

        // A file in place of the gallery folder fails the copy.
        File camera = new File(FileUtil.getImageDir());
        // delete succeeds here only because the folder is still empty.
        assertTrue(camera.delete() && camera.createNewFile());
        shadowOf(a.getApplication()).grantPermissions(PERM);
        click(a, R.id.share_save_btn);
        idle(a);
        assertEquals("保存失败", toast());

        // With the file removed, the next save makes the folder again and succeeds.
        assertTrue(camera.delete());
        click(a, R.id.share_save_btn);
        idle(a);
        assertEquals("保存成功", toast());
        saved("ARIMG_.*");
    }

    @Test
    public void videoLoopsSharesWithThumbnailAndSaves() throws Exception {
        File v = file("v.mp4");
        byte[] video = "video bytes".getBytes();
        Files.write(v.toPath(), video);
        // Registers a 32x24 frame at time 0 for the video, which serves as the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(v.getPath(), 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        ShareActivity a = start(true, v, 11);
        shadowOf(a.getApplication()).grantPermissions(PERM);
        ShadowVideoView sv = shadowOf((android.widget.VideoView) a.findViewById(R.id.shared_video_view));
        assertEquals(v.getPath(), sv.getVideoPath());
        // The video is playing as soon as the screen opens.
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        MediaPlayer mp = new MediaPlayer();
        sv.getOnPreparedListener().onPrepared(mp);
        // The prepared listener sets the player to loop.
        assertTrue(mp.isLooping());

        click(a, R.id.share_btn);
        String[] text = shared(a);
        // For a video the share URL serves the video bytes, and the image URL serves the
        // 24-pixel-high thumbnail.
        assertArrayEquals(video, read(text[2]));
        assertEquals(24, bitmap(read(text[3])).getHeight());

        click(a, R.id.share_save_btn);
        idle(a);
        // ARVID_ names follow the same date and time pattern as pictures.
        assertArrayEquals(video, Files.readAllBytes(saved("ARVID_\\d{8}_\\d{6}\\.mp4").toPath()));
    }

    @Test
    public void aCaptureWithNothingToUploadFailsTheShareAndFreesTheButtons() throws Exception {
        // Text bytes do not decode as a picture, and no frame is registered for the video, so
        // neither gives anything to upload.
        File image = file("bad.jpg"), video = file("none.mp4");
        Files.write(image.toPath(), "no picture".getBytes());
        Files.write(video.toPath(), "no frame".getBytes());
        for (ShareActivity a : new ShareActivity[] {start(false, image, 11), start(true, video, 11)}) {
            // Reset so toast() reads only this round's message.
            ShadowToast.reset();
            click(a, R.id.share_btn);
            idle(a);
            assertEquals("分享失败", toast());
            assertNotEquals(View.VISIBLE, a.recogAnimateBg.getVisibility());
            // Rescan still works after the failure, so the buttons were released.
            click(a, R.id.share_rescan_btn);
            assertTrue(a.isFinishing());
        }
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static File jpeg() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File f = file("p.jpg");
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static ShareActivity start(boolean video, File file, int activityId) {
        Intent i = new Intent().putExtra("isVideo", video).putExtra("activityId", activityId)
                .putExtra("sourcePath", file.getPath());
        return Robolectric.buildActivity(ShareActivity.class, i).setup().get();
    }

    private static void click(ShareActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void idle(ShareActivity a) {
        shadowOf(a.messageHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File saved(String name) {
        File[] files = new File(FileUtil.getImageDir()).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches(name));
        return files[0];
    }

    /** The share panel's lines: title, desc, share_url, share_image. */
    private static String[] shared(ShareActivity a) {
        // Polls because the chooser starts only after the upload's answer comes back from the
        // backend.
        assertTrue(TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The lines are joined by newlines in EXTRA_TEXT.
        return send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
    }

    private static byte[] read(String url) throws Exception {
        return new URL(url).openStream().readAllBytes();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Bitmap bitmap(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
