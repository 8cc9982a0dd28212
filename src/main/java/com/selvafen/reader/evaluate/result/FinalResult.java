/*
 * Result subclass holding the evaluator's return code and overall score, which toString prints
 * together.
 */
package com.selvafen.reader.evaluate.result;

/**
 * 评测结果
 */
public class FinalResult extends Result{
    /** 返回值，0表示评测成功，其他表示异常情况。 */
    public int ret;
    /* 总体评测结果。 */
    public float total_score;

    @Override
    public String toString() {
        return "返回值："+ret+"，总分："+total_score;
    }
}
