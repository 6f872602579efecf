package com.jd.lib.matrixar;

import com.jd.lib.matrixar.widgets.CirclePercentView;

/**
 * The ring ran for the whole RECORD_DURATION: the recording stops by itself.
 */
final class RecordProgressListener implements CirclePercentView.OnFinishListener {
    final MainFragment fragment;

    RecordProgressListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFinish() {
        fragment.stopRecord(true);
    }
}
