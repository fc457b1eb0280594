/*
 * Drives CommentModel against the local ApiServer through a listener that turns every callback
 * into an entry on one blocking queue. next() waits for that entry on the test thread. setUp
 * starts the server, sets the app key and prepares RequestUtils before adding a movie and building
 * the model, so each test works on a fresh movie id. The tests cover adding, paged listing,
 * deleting and reporting, two adds sent without waiting, and a blank comment that must end on the
 * error path. The server's own comment list is counted to prove what was really stored.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.ApiServer;
import jp.co.dalrizo.openrec.network.listener.CommentModelTaskListener;
import jp.co.dalrizo.openrec.network.task.CommentModelTask;
import jp.co.dalrizo.openrec.response.ApiResponse;
import jp.co.dalrizo.openrec.response.Comment;
import jp.co.dalrizo.openrec.response.CommentList;
import jp.co.dalrizo.openrec.util.RequestUtils;
import jp.co.dalrizo.openrec.util.RequestUtilsTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentModelTest {
    /**
     * The queue is filled on whatever thread the task answers on and drained by the test thread,
     * so a blocking queue lets the test wait for each answer in turn.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    /**
     * Errors become a string of type and message, lists and added comments are queued as objects,
     * and delete and report answers become fixed strings, so each test can assert on one value per
     * call.
     */
    private final CommentModelTaskListener listener = new CommentModelTaskListener() {
        public void onError(int errorType, String message, String url) {
            results.add("error " + errorType + " " + message);
        }
        public void onListResponse(CommentList cl) {
            results.add(cl);
        }
        public void onAddResponse(Comment comment) {
            results.add(comment);
        }
        public void onDelResponse(ApiResponse ar) {
            results.add("deleted");
        }
        public void onReportResponse(ApiResponse ar) {
            results.add("reported");
        }
    };
    private ApiServer server;
    private CommentModel model;
    private long movieId;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        RequestUtils.setAppKey(ctx, "devkey");
        RequestUtils.prepare(ctx);
        // The new movie's id arrives as a string and is parsed to a long, the type that
        // countComments compares with the server's comments.
        movieId = Long.parseLong(RequestUtilsTest.addMovie(ctx, "Comments").movieId);
        model = new CommentModel(ctx);
    }

    /** the next result; the task's worker then gets time to end, since it drops a request of the type it has just run */
    private Object next() throws InterruptedException {
        // poll gives null after 20 seconds with no answer, so a lost callback shows up as a null
        // result and not as a hang.
        Object result = results.poll(20, TimeUnit.SECONDS);
        Thread.sleep(200);
        return result;
    }

    @Test
    public void listPagesAddDeleteAndReport() throws Exception {
        Comment[] added = new Comment[3];
        // Each add is awaited before the next one, so the three comments reach the server in order
        // 0, 1, 2.
        for (int i = 0; i < 3; i++) {
            model.addComment(movieId, "comment " + i, listener);
            added[i] = (Comment) next();
        }
        // With a page size of two, the three comments split into a first page of two and a second
        // page of one.
        server.commentPage = 2;
        // A null timestamp asks for the newest page; in "DSC" order it starts with "comment 2".
        model.fetchCommentList(movieId, "DSC", null, listener);
        CommentList first = (CommentList) next();
        assertEquals("comment 2", first.getComments().get(0).getComment());
        assertEquals(2, first.getComments().size());
        // Passing the first page's last timestamp asks for the comments older than it, which
        // leaves only added[0].
        model.fetchCommentList(movieId, "DSC", first.getLastTimeStamp(), listener);
        CommentList older = (CommentList) next();
        assertEquals(1, older.getComments().size());
        assertEquals(added[0].getCommentId(), older.getComments().get(0).getCommentId());
        // The listing is expected to mark this comment with a deletable flag of 1, because it was
        // added by the same user.
        assertEquals(1, older.getComments().get(0).getCanDelFlg());

        model.delComment(added[0].getCommentId(), listener);
        assertEquals("deleted", next());
        model.reportComment(added[1].getCommentId(), listener);
        assertEquals("reported", next());
        // Of three comments one was deleted, and reporting another does not remove it, so two
        // remain for this movie.
        assertEquals(2, countComments());
        // The report is checked on the server's record, where only the reported comment needs its
        // flag set.
        for (ApiServer.Comment c : server.comments) {
            if (c.id == added[1].getCommentId()) assertTrue(c.reported);
        }
    }

    @Test
    public void twoCommentsAddedBackToBackAreBothPosted() throws Exception {
        // Both adds are issued before any answer is read, so the model must keep the second
        // request rather than lose it while the first is running.
        model.addComment(movieId, "first", listener);
        model.addComment(movieId, "second", listener);
        Comment a = (Comment) next();
        Comment b = (Comment) next();
        assertNotNull("second comment got no answer", b);
        assertEquals("first", a.getComment());
        assertEquals("second", b.getComment());
        assertEquals(2, countComments());
    }

    @Test
    public void refusedCommentGoesToTheErrorPath() throws Exception {
        // A comment of a single space is refused. The error carries the ADD_COMMENT type and the
        // message "comment is empty", and the server stores nothing.
        model.addComment(movieId, " ", listener);
        assertEquals("error " + CommentModelTask.ADD_COMMENT + " comment is empty", next());
        assertEquals(0, countComments());
    }

    /**
     * Only this movie's comments are counted, because the server's list is matched against the
     * movie id created in setUp.
     */
    private int countComments() {
        int n = 0;
        for (ApiServer.Comment c : server.comments) {
            if (c.movieId == movieId) n++;
        }
        return n;
    }
}
