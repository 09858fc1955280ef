package com.ralsalia.soundrecorder.aidl;

interface ISoundRecorderService {
    int getAmplitude();
    boolean isRecording();
    int getCurrentProgressInSecond();
    boolean defaultStart();
    boolean defaultPause();
    boolean defaultContinue();
    boolean defaultStop();
    boolean defaultRecording();
    int defaultProgress();
}
