package jp.co.dalrizo.openrec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.CompoundButton;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.MovieEditModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Engine;

@RunWith(RobolectricTestRunner.class)
public class PlayingRecFragmentTest {

    @Test
    public void theDialogsChoiceRecordsWithTheVoice() throws Exception {
        Screens.setUp();
        Activity game = Screens.game();
        Openrec.showPlayingRecView();
        Screens.idle();
        DialogFragment dialog = (DialogFragment) game.getFragmentManager().findFragmentByTag("rec_dialog");
        View view = dialog.getView();
        CompoundButton voice = (CompoundButton) view.findViewById(R.id.rec_dialog_voice_rec_toggle);
        ((View) voice.getParent()).performClick();
        assertTrue(voice.isChecked());
        assertTrue(!((CompoundButton) view.findViewById(R.id.rec_dialog_screen_rec_toggle)).isChecked());
        view.findViewById(R.id.rec_dialog_yes).performClick();
        Screens.idle();
        assertNull(game.getFragmentManager().findFragmentByTag("rec_dialog"));
        assertEquals(2, game.getSharedPreferences("jp.co.dalrizo.openrec_android.rec_dialog", Activity.MODE_PRIVATE).getInt("recording_type", -1));
        assertTrue(Engine.calls.toString(), Engine.calls.toString().contains("recxFaceCameraSettingHidden 2"));

        // the game starts recording with the microphone: the recorder fragment runs the voice
        Openrec.setMicEnabled(true);
        Openrec.configureRecording(false, false, 0, false, 0);
        Screens.idle();
        assertTrue(game.getFragmentManager().findFragmentByTag("playing_rec") instanceof PlayingRecFragment);
        assertEquals(MovieEditModel.PLAYING_REC_TYPE_ADD_VOICE, MovieEditModel.getPlayingRecType(game));
        Openrec.stopRecording();
        Screens.idle();
        assertNull(game.getFragmentManager().findFragmentByTag("playing_rec"));
    }
}
