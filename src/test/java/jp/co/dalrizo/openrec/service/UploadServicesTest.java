package jp.co.dalrizo.openrec.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import host.ApiServer;
import host.NiconicoServer;
import host.S3Server;
import host.YoutubeServer;
import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.VideoUploadProgressListener;
import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.ui.Screens;
import jp.co.dalrizo.openrec.util.FileUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;
import jp.co.dalrizo.openrec.util.RequestUtils.VideoType;
import jp.co.dalrizo.openrec.util.RequestUtilsTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadServicesTest {
    /**
     * This timestamp is the file name prefix of every movie written here and of every row, so the
     * services find the files as "<T>_video.mp4" and similar names.
     */
    private static final String T = "20240102030405";
    /**
     * The listener is called from service threads while the test thread searches the list, so the
     * list is synchronized.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private Context ctx;
    private ApiServer api;
    private S3Server s3;
    private DbManager db;
    private File dir;
    /** the length of the last movie given to Niconico */
    private long length;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start();
        s3 = S3Server.start();
        ctx = RuntimeEnvironment.getApplication();
        RequestUtils.setAppKey(ctx, "devkey");
        RequestUtils.prepare(ctx);
        db = DbManager.getInstance(ctx);
        dir = new File(ctx.getFilesDir(), "rec");
        dir.mkdirs();
        // Openrec.init needs a live Activity, so one is built and taken through its setup
        // lifecycle.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The keys "AK" and "SK" given here match the S3 keys that the tests later put into
        // entities and intents.
        Openrec.init(game, "devkey", "devkey2", "AK", "SK", ApiServer.HOST + "config/", false);
        Openrec.setUploadListener(new VideoUploadProgressListener() {
            public void onVideoWillUpload(String path, VideoType type) {
                calls.add("will " + path + " " + type);
            }
            public void onVideoUploadProgressed(String path, VideoType type, float progress) {
                calls.add("progress " + path + " " + type + " " + progress);
            }
            public void onVideoFinishedUploading(String path, VideoType type, boolean succeeded) {
                calls.add("finished " + path + " " + type + " " + succeeded);
            }
        });
    }

    /** a recorded movie file of the given length */
    private File movie(String name, int seconds) throws Exception {
        File f = new File(dir, name);
        // Screens.writeMovie writes a playable movie of the given number of seconds, so the upload
        // and trim code can parse it.
        Screens.writeMovie(f.getPath(), seconds);
        return f;
    }

    private static String folder(String movieId) {
        // Movie ids are grouped 100 to a folder: id "1" and id "100" give (0 or 99)/100+1 = "1",
        // id "101" gives 100/100+1 = "2", and id "250" gives 249/100+1 = "3". A non-numeric id
        // throws NumberFormatException.
        return String.valueOf((Integer.parseInt(movieId) - 1) / 100 + 1);
    }

    private UploadTargetsData row(String movieId, String ref) {
        // Rows get the shared prefix T so that the services find the files written by movie().
        UploadTargetsData row = new UploadTargetsData();
        row.movie_id = movieId;
        row.reference_id = ref;
        row.file_name_prefix = T;
        return row;
    }

    private void start(Class<? extends Service> cls, Intent intent) {
        // The service is created and then given a single start command with start id 1, as the
        // system would deliver it.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before the deadline, and the main looper is idled between
        // checks so that callbacks posted to the main thread still run. After 30 seconds the test
        // fails.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Callable<Boolean> rowGone(final String movieId) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // A removed row still comes back as an object with a null movie_id, which is how
                // removal is detected.
                return db.getSelectedData(movieId).movie_id == null;
            }
        };
    }

    @Test
    public void postUploadsThumbnailsAndVideosThenNotifies() throws Exception {
        // The recording's preferences point at three files of 1, 3 and 1 seconds: the raw
        // recording, the game movie and the voice.
        ctx.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).edit()
                .putString("openrec_record_start_time", T)
                .putString("openrec_record_path", movie(T + "_rec.mp4", 1).getPath())
                .putString("openrec_game_movie_path", movie(T + "_game.mp4", 3).getPath())
                .putString("openrec_voice_data_path", movie(T + "_voice.mp4", 1).getPath()).commit();
        // The game file's bytes are kept so the uploaded S3 object can be compared with them byte
        // for byte.
        byte[] game = java.nio.file.Files.readAllBytes(new File(dir, T + "_game.mp4").toPath());
        AmazonS3NetworkService.EntityS3 entity = RequestUtilsTest.addMovie(ctx, "Boss fight");
        // The game file's MD5 is expected to come back as the movie's reference_id on the API
        // server.
        String gameMd5 = FileUtils.md5(new File(dir, T + "_game.mp4").getPath());
        entity.canUploadFlg = true;
        entity.s3AccessKey = "AK";
        entity.s3SecretKey = "SK";
        final String id = entity.movieId;
        // The entity travels as the "entity" extra, and the service uploads with its flag and
        // keys.
        start(AmazonS3NetworkService.class, new Intent(ctx, AmazonS3NetworkService.class).putExtra("entity", entity));
        // The upload counts as done when the OPENREC finish callback has fired, the row is gone
        // and no "<T>_video.mp4" is left in the directory.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return calls.contains("finished " + id + " OPENREC true") && db.getSelectedData(id).movie_id == null
                        && !new File(dir, T + "_video.mp4").exists();
            }
        });

        // Thumbnails go under the appdata bucket's thumbnails folder, and the movies go to the
        // movie bucket as "<id>_<reference_id>" with a suffix.
        String appdata = ctx.getString(R.string.appdata_bucket) + "/thumbnails/" + folder(id) + "/";
        String movies = ctx.getString(R.string.movie_bucket) + "/" + folder(id) + "/" + id + "_" + entity.reference_id;
        // All four thumbnail variants (plain, n_, m_, s_) and both the voice and game movies must
        // be stored.
        for (String key : new String[]{appdata + id + ".png", appdata + "n_" + id + ".png", appdata + "m_" + id + ".png",
                appdata + "s_" + id + ".png", movies + "_voice.mp4", movies + "_game.mp4"}) {
            assertTrue(key, s3.objects.containsKey(key));
        }
        assertArrayEquals(game, s3.objects.get(movies + "_game.mp4"));
        ApiServer.Movie m = api.movies.get(Integer.parseInt(id));
        // The status fields are compared with the literal values that the service sends once the
        // upload is done.
        assertEquals("1", m.status.get("gv_status"));
        assertEquals("1", m.status.get("av_status"));
        assertEquals(gameMd5, m.status.get("reference_id"));
        assertTrue(calls.contains("will " + id + " OPENREC"));
        // The listener gets the progress callback with 100.0 as a float.
        assertTrue(calls.contains("progress " + id + " OPENREC 100.0"));
    }

    @Test
    public void youtubeShareUploadsAndNotifiesTheVideoId() throws Exception {
        YoutubeServer yt = YoutubeServer.start();
        AccountManager am = AccountManager.get(ctx);
        Account account = new Account("player@example.com", "com.google");
        shadowOf(am).addAuthenticator("com.google");
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "oauth2: https://www.googleapis.com/auth/youtube", "token1");
        final String id = RequestUtilsTest.addMovie(ctx, "Speed run").movieId;
        db.insertUploadTargets(row(id, "r"));
        File video = movie(T + "_video.mp4", 5);
        // The "s3lastmovie" path tells the service which file to upload.
        RequestUtils.savePath(ctx, "s3lastmovie", video.getPath());
        byte[] data = java.nio.file.Files.readAllBytes(video.toPath());

        start(YoutubeUploadService.class, new Intent(ctx, YoutubeUploadService.class).putExtra("accountName", account.name)
                .putExtra("gameTitle", "Speed run").putExtra("comment", "fast").putExtra("movieId", id));
        await(rowGone(id));

        ApiServer.Movie m = api.movies.get(Integer.parseInt(id));
        YoutubeServer.Video v = yt.videos.get(m.tpy.get("youtube_id"));
        assertArrayEquals(data, v.data);
        assertTrue(v.metadata.contains("Speed run"));
        assertEquals("Bearer token1", v.authorization);
        assertEquals("2", m.tpy.get("youtube_status"));
        assertTrue(calls.contains("finished " + id + " YOUTUBE true"));
    }

    /** Niconico sign-in as the post page does it: authorize, token, account */
    private NiconicoUploadService.EntityNicoNico nicoSignIn(NiconicoServer nico, boolean premium) throws Exception {
        nico.premium = premium;
        String callback = ApiServer.HOST + "nico_callback";
        // nicoAuth returns the redirect location, which must begin with the callback URL.
        // setPrefAuthcode then stores the code from it under "niconico_authorizationcode".
        String location = RequestUtils.nicoAuth(ctx, "client1", callback);
        assertTrue(location.startsWith(callback));
        RequestUtils.setPrefAuthcode(location, ctx);
        String code = ctx.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).getString("niconico_authorizationcode", null);
        // The code is exchanged for a token before nicoUploadAuth can fetch the account entity.
        assertTrue(RequestUtils.nicoToken(ctx, code, "client1", "secret1", callback));
        return RequestUtils.nicoUploadAuth(ctx);
    }

    private String nicoUpload(NiconicoUploadService.EntityNicoNico account) throws Exception {
        // The service reads the account from this static field and not from the intent, so it has
        // to be set before the service starts.
        NiconicoUploadService.mNicoEntity = account;
        final String id = RequestUtilsTest.addMovie(ctx, "Puzzle").movieId;
        db.insertUploadTargets(row(id, "r"));
        File video = movie(T + "_video.mp4", 4);
        // The file's length is kept so the test can check that the whole file reached Niconico.
        length = video.length();
        RequestUtils.savePath(ctx, "s3lastmovie", video.getPath());
        start(NiconicoUploadService.class, new Intent(ctx, NiconicoUploadService.class).putExtra("movieId", id)
                .putExtra("gameTitle", "Puzzle").putExtra("comment", "solved").putExtra("upload_tags", new String[]{"a", "b"}));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait needs only some nico_status and the row gone, so the same wait serves
                // both the accepted and the refused upload.
                return api.movies.get(Integer.parseInt(id)).tpy.containsKey("nico_status") && db.getSelectedData(id).movie_id == null;
            }
        });
        return id;
    }

    @Test
    public void niconicoPremiumAccountUploads() throws Exception {
        NiconicoServer nico = NiconicoServer.start();
        NiconicoUploadService.EntityNicoNico account = nicoSignIn(nico, true);
        assertEquals("1", account.premium);
        int before = nico.uploads.size();
        String id = nicoUpload(account);
        // A premium account gives nico_status "2" and exactly one new upload carrying the title,
        // the tags and the full file.
        assertEquals("2", api.movies.get(Integer.parseInt(id)).tpy.get("nico_status"));
        assertEquals(before + 1, nico.uploads.size());
        assertEquals("Puzzle", nico.uploads.get(before).params.get("video.title"));
        assertEquals("a b", nico.uploads.get(before).params.get("video.tags"));
        assertEquals(length, nico.uploads.get(before).files.get("video.file").length);
    }

    @Test
    public void niconicoNonPremiumAccountIsRefused() throws Exception {
        NiconicoServer nico = NiconicoServer.start();
        NiconicoUploadService.EntityNicoNico account = nicoSignIn(nico, false);
        assertEquals("0", account.premium);
        int before = nico.uploads.size();
        String id = nicoUpload(account);
        // A non-premium account gives nico_status "3", no upload reaches Niconico, and the
        // listener is told the upload failed.
        assertEquals("3", api.movies.get(Integer.parseInt(id)).tpy.get("nico_status"));
        assertEquals(before, nico.uploads.size());
        assertTrue(calls.contains("finished " + id + " NICONICO false"));
    }

    @Test
    public void niconicoTwoUploadsInARowEachGetTheirOwnResult() throws Exception {
        // Both movies are sent with the same account, which is stored once in the static field.
        NiconicoUploadService.mNicoEntity = nicoSignIn(NiconicoServer.start(), true);
        String first = RequestUtilsTest.addMovie(ctx, "Puzzle").movieId;
        String second = RequestUtilsTest.addMovie(ctx, "Maze").movieId;
        db.insertUploadTargets(row(first, "r"));
        db.insertUploadTargets(row(second, "r"));
        // Both rows share one video file through the "s3lastmovie" path.
        RequestUtils.savePath(ctx, "s3lastmovie", movie(T + "_video.mp4", 4).getPath());
        // One service instance gets two start commands with start ids 1 and 2, so the second
        // arrives while the first may still be running.
        Robolectric.buildService(NiconicoUploadService.class, new Intent(ctx, NiconicoUploadService.class)
                .putExtra("movieId", first).putExtra("gameTitle", "Puzzle")).create().startCommand(0, 1)
                .withIntent(new Intent(ctx, NiconicoUploadService.class)
                .putExtra("movieId", second).putExtra("gameTitle", "Maze")).startCommand(0, 2);
        // Only the second row is awaited. The loop below then checks that the first one also got
        // its status, its row removal and its own finish callback.
        await(rowGone(second));

        for (String id : new String[]{first, second}) {
            assertEquals(id, "2", api.movies.get(Integer.parseInt(id)).tpy.get("nico_status"));
            assertTrue(id, rowGone(id).call());
            assertTrue(calls.toString(), calls.contains("finished " + id + " NICONICO true"));
        }
    }

    @Test
    public void retryRedoesTheUnfinishedStagesAndRemovesTheRow() throws Exception {
        // Only the recording path is stored, and it points at a file that is never written.
        ctx.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).edit()
                .putString("openrec_record_path", new File(dir, T + "_rec.mp4").getPath()).commit();
        AmazonS3NetworkService.EntityS3 entity = RequestUtilsTest.addMovie(ctx, "Retry");
        final String id = entity.movieId;
        File video = movie(T + "_video.mp4", 2);
        UploadTargetsData row = row(id, entity.reference_id);
        // The row carries the video's MD5, which the retry must report to the API server as
        // reference_id.
        row.video_md5 = FileUtils.md5(video.getPath());
        // The original thumbnail is marked as already uploaded and the big one as failed, so the
        // retry has to skip the first and redo the second.
        row.result_original_thumb = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
        row.result_big_thumb = UploadTargetsData.UPLOAD_RESULT_FAILED;
        db.insertUploadTargets(row);

        // The retry service gets the S3 keys as extras rather than from an entity.
        start(RetryUploadServieProc.class, new Intent(ctx, RetryUploadServieProc.class)
                .putExtra("ACCESS_KEY", "AK").putExtra("SECRET_KEY", "SK"));
        await(rowGone(id));

        String appdata = ctx.getString(R.string.appdata_bucket) + "/thumbnails/" + folder(id) + "/";
        // The plain thumbnail, marked a success, is not sent again, while the n_ thumbnail and the
        // game movie are uploaded.
        assertFalse(s3.objects.containsKey(appdata + id + ".png"));
        assertTrue(s3.objects.containsKey(appdata + "n_" + id + ".png"));
        assertTrue(s3.objects.containsKey(ctx.getString(R.string.movie_bucket) + "/" + folder(id) + "/" + id + "_" + entity.reference_id + "_game.mp4"));
        assertEquals(row.video_md5, api.movies.get(Integer.parseInt(id)).status.get("reference_id"));
        // After a successful retry the local video file is deleted.
        assertFalse(video.exists());
    }
}
