/*
 * Publishes a repeating series of intro drawable ids for the guide screen. startIntro runs a
 * one-second timer whose ticks cycle through the three images, and stopIntro disposes it. Each
 * start begins again from the first image.
 */
package com.evvirio.neckmassager.viewModel;

import android.content.Context;

import com.evvirio.neckmassager.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

/**
 * Cycles the guide screen's intro images: the first at once, the next every second.
 */
public class GuideViewModel {
    /**
     * The array order is the display order. Tick i shows entry i mod 3, so tick 4 shows intro_2.
     */
    private static final int[] INTRO_IMAGES = {R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3};

    /**
     * Ticks come from the interval's computation scheduler, so subscribers that touch views have
     * to switch to the main thread themselves.
     */
    public final PublishSubject<Integer> onIntroImage = PublishSubject.create();

    private Disposable mIntroDisposable;

    public GuideViewModel(Context context) {
    }

    public void startIntro() {
        // Disposes any running timer first, so restarting never leaves two timers feeding the
        // subject.
        stopIntro();
        mIntroDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .map(i -> INTRO_IMAGES[(int) (i % INTRO_IMAGES.length)])
                .subscribe(onIntroImage::onNext);
    }

    public void stopIntro() {
        if (mIntroDisposable != null) {
            mIntroDisposable.dispose();
            mIntroDisposable = null;
        }
    }
}
