package com.lansosdk.box;

/**
 * The task whose progress and completion onScaleProgressListener and onScaleCompletedListener
 * report.
 */
public class ErrorNotifyTask {
}
