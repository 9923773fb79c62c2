package com.norrenor.handler;

import android.os.Handler;

/**
 * Handler that request threads post their results to.
 */
public class ResultHandler extends Handler {
}
