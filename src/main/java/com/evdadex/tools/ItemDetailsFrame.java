/*
 * Base fragment for item details pages. It inflates the subclass's layout, tracks whether the page
 * is visible, and shares shareData through an intent when the menu is used. It also speaks text
 * aloud. The speech helper is created on the first speak call, but only when the SpeakAloud
 * resource is true. Speech stops when the page is hidden or destroyed.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evdadex.common.ShareData;

import java.io.Serializable;
import java.util.Locale;

/**
 * Base page for item details. Subclasses must set layoutId to a layout before the view is created,
 * since -1 is not a valid resource.
 */
public abstract class ItemDetailsFrame extends Fragment {

    protected int layoutId = -1;
    /**
     * Set by onFragmentVisible; onMenu acts only while it is true.
     */
    protected boolean pageVisible = false;
    protected Toast helpToast = null;
    /**
     * While null, the menu shares nothing.
     */
    protected ShareData shareData = null;
    protected String plainData = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    public abstract void DisplayItem(String code, Serializable[] values, Serializable[] labels, String url, String type);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop shuts the engine down and drops it, so a later speak starts a new one.
        if ( tts != null ) tts.Stop();
    }

    /**
     * Hiding the page also stops any speech in progress; ShowImageHelp does nothing in this class.
     */
    public void onFragmentVisible(boolean visible)
    {
        pageVisible = visible;
        ShowImageHelp(false);
        if ( !visible )
        {
            if ( tts != null ) tts.Stop();
        }
    }

    public boolean onBackPressed()
    {
        return true;
    }

    protected void ShowImageHelp(boolean force)
    {
    }

    public void onMenu()
    {
        if ( !pageVisible )
            return;

        onMenu(shareData);
    }

    protected void onMenu(ShareData shareData)
    {
        if ( shareData == null )
            return;
        // With no intent there is nothing to share; otherwise the attachments are added to the
        // intent before it is started.
        Intent sharingIntent = shareData.getIntent(getActivity());
        if ( sharingIntent == null )
            return;
        shareData.saveAttachments(sharingIntent, getActivity());
        startActivity(sharingIntent);
    }

    TTS tts = null;

    public void speak(String msg)
    {
        if (msg == null || msg.length() == 0)
            return;

        // SpeakAloud is checked only when no helper exists yet; once the helper is made, later
        // calls speak without checking it again.
        if ( tts == null )
        {
            if ( !getResources().getBoolean(R.bool.SpeakAloud) )
                return;

            tts = new TTS();
        }

        tts.Speak(msg);
    }

    /**
     * Wraps one TextToSpeech engine. The first Speak only starts the engine, and the engine speaks
     * that text from its init callback once it is ready.
     */
    class TTS
    {
        private boolean tts_ready = false;
        private TextToSpeech tts = null;

        /**
         * Texts passed to Speak while the engine is still starting are dropped; only the text that
         * started it is spoken.
         */
        private void Init(final String text)
        {
            tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // After a failed init, tts_ready stays false, so Speak does nothing until Stop
                    // clears the engine.
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setLanguage(Locale.US);
                        tts_ready = true;
                        Speak(text);
                    }
                }
            });

        }

        public int Stop()
        {
            if ( tts != null )
            {
                tts.stop();
                tts.shutdown();
                tts_ready = false;
                tts = null;
            }
            return 0;
        }

        public void Speak(String text)
        {
            if (tts == null) //first time call
                Init(text);
            else if (tts_ready
                    && text != null
                    && text.length() > 0
            )
            {
                // QUEUE_FLUSH cuts off anything still being spoken, so the newest text replaces
                // it.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }

        }

    }

}
