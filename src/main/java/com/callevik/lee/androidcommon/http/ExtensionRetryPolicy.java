package com.callevik.lee.androidcommon.http;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * 增强重试策略
 */
public class ExtensionRetryPolicy implements RetryPolicy {
    /**
     * 当前超时
     */
    private int mCurrentTimeoutMs;

    /**
     * 当前重试次数
     */
    private int mCurrentRetryCount;

    /**
     * 最大重试次数
     */
    private int mMaxNumRetries;

    /**
     * Backoff multiplier for the policy.
     */
    private final float mBackoffMultiplier;

    /**
     * 默认连接超时 ： 30s
     */
    public static final int DEFAULT_TIMEOUT_MS = 30000;

    /**
     * 默认最大重试次数 : 0
     */
    public static final int DEFAULT_MAX_RETRIES = 0;

    /**
     * 默认计算基数： 1
     */
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    /**
     * Constructs a new retry policy using the default timeouts.
     */
    public ExtensionRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }

    /**
     * Constructs a new retry policy.
     *
     * @param initialTimeoutMs  The initial timeout for the policy.
     * @param maxNumRetries     The maximum number of retries.
     * @param backoffMultiplier Backoff multiplier for the policy.
     */
    public ExtensionRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    /**
     * Returns the current timeout.
     */
    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * 设置当前超时
     * @param currentTimeoutMs 超时时间（毫秒）
     */
    public void setCurrentTimeout(int currentTimeoutMs) {
        this.mCurrentTimeoutMs = currentTimeoutMs;
    }

    /**
     * Returns the current retry count.
     */
    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    /**
     * Sets the max number of retries of current retry policy,this method will
     * cover the mMaxNumRetries.
     *
     * @param maxNumRetries The maximum number of retries.
     */
    public void setMaxNumRetries(int maxNumRetries) {
        this.mMaxNumRetries = maxNumRetries;
    }

    /**
     * Returns the backoff multiplier for the policy.
     */
    public float getBackoffMultiplier() {
        return mBackoffMultiplier;
    }

    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     *
     * @param error The error code of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        mCurrentRetryCount++;
        mCurrentTimeoutMs += (mCurrentTimeoutMs * mBackoffMultiplier);
        if (!hasAttemptRemaining()) {
            throw error;
        }
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptRemaining() {
        return mCurrentRetryCount <= mMaxNumRetries;
    }
}
