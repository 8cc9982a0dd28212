// Stand-in for the iFlytek speech-evaluation cloud SDK: told when an evaluator is ready.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
