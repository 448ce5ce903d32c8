package com.tencent.tauth;

/**
 * Stand-in for the QQ Connect SDK's IUiListener (see Tencent): the result of a QQ sign-in.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
