package com.jswutils;

/**
 * A countdown on the creating thread's looper (the callers create it on the main thread):
 * onTick every countDownInterval ms until millisInFuture ms have passed, then onFinish.
 * start() and cancel() are those of android.os.CountDownTimer.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public abstract void onTick(long millisUntilFinished);

    @Override
    public abstract void onFinish();
}
