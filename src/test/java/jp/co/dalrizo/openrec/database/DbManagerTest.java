/*
 * Checks the upload-targets store behind the DbManager singleton under Robolectric. Two rows are
 * inserted and one of them is updated and read back by its movie id. The list is then counted, and
 * one row is deleted by movie id while the other is left in place.
 */
package jp.co.dalrizo.openrec.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    @Test
    public void insertUpdateSelectAndDeleteByMovieId() {
        DbManager db = DbManager.getInstance(RuntimeEnvironment.getApplication());
        UploadTargetsData row = new UploadTargetsData();
        row.movie_id = "12";
        row.reference_id = "ref";
        row.youtube_flag = 1;
        row.file_name_prefix = "20240101000000";
        row.initial_uploading_status = UploadTargetsData.INITIAL_UPLOADING_STATE_UPLOADING;
        // The first row fills the fields that the read-back checks later, including the file name
        // prefix, which the update does not touch.
        assertTrue(db.insertUploadTargets(row));
        // The second row sets only a movie id, so the list count and the delete-by-id can tell the
        // two rows apart.
        UploadTargetsData other = new UploadTargetsData();
        other.movie_id = "13";
        assertTrue(db.insertUploadTargets(other));

        row.result_video = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
        row.youtube_video_id = "yt1";
        assertTrue(db.updateUploadTargets(row));
        UploadTargetsData read = db.getSelectedData("12");
        assertEquals("ref", read.reference_id);
        // This assertion holds only if UPLOAD_RESULT_SUCCESSES equals 1, since the stored value is
        // compared with a literal.
        assertEquals(1, read.result_video);
        assertEquals("yt1", read.youtube_video_id);
        assertEquals("20240101000000", read.file_name_prefix);
        assertEquals(2, db.getUploadTargetsDataList().size());

        db.deleteDataByMovieId("12");
        // After the delete, getSelectedData still returns an object, so a missing row shows as a
        // null movie_id rather than as a null result.
        assertNull(db.getSelectedData("12").movie_id);
        assertEquals("13", db.getUploadTargetsDataList().get(0).movie_id);
    }
}
