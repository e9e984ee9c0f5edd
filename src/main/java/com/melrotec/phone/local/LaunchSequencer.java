/*
 * Steps through an ordered list of launch attempts under a single time budget measured from
 * start(). The caller loops: next() hands out the following variant, the caller waits up to
 * effectiveReadyTimeoutMs() for it, then passes the outcome to onResult(), which answers success,
 * continue or exhausted. On continue the caller calls next() again. The shared state is index,
 * which next() advances and current() reads, and startAtMs, which every budget check compares
 * against the injected clock. There is no locking.
 */
package com.melrotec.phone.local;

import java.util.ArrayList;
import java.util.List;

/**
 * proot 启动尝试编排器：按档位顺序逐个推进，
 * 管理全局时间预算 + 每次尝试决策（成功 / 推进下一档 / 用尽）。
 *
 * 每个启动尝试是一个 {@link LaunchAttemptVariant}，编排器决定
 * 尝试顺序、每档的 ready 超时、全局预算，以及"推进 / 停止"决策。
 */
final class LaunchSequencer {

    /** 最小剩余预算：少于此值不启动新尝试。 */
    static final long MIN_RUN_MS = 8_000L;

    /** 决策：本次尝试已就绪。 */
    static final int DECISION_SUCCESS = 0;

    /** 推进：预算够 + 还有下一档 → 调用方启动下一档。 */
    static final int DECISION_CONTINUE = 1;

    /** 用尽：被取消 / 预算不足 / 没有下一档 → 停。 */
    static final int DECISION_EXHAUSTED = 2;

    /** 全局预算（毫秒）。 */
    private final long budgetMs;

    /** 预算起点。 */
    private long startAtMs;

    /** 是否已 start。 */
    private boolean started;

    /** 档位序列。 */
    private final List<? extends LaunchAttemptVariant> variants;

    /** 当前索引：-1 表示未启动任何尝试；0 即第一档；越界表示用尽。 */
    private int index = -1;

    /** 时钟。 */
    private final Clock clock;

    /** 时钟抽象：可注入假时钟。 */
    interface Clock {
        long nowMs();
    }

    /**
     * A null list becomes an empty one, so next() then returns null on its first call. The clock
     * must be non-null because start() calls it.
     */
    LaunchSequencer(List<? extends LaunchAttemptVariant> variants, long budgetMs, Clock clock) {
        this.variants = variants == null ? new ArrayList<LaunchAttemptVariant>() : variants;
        this.budgetMs = budgetMs;
        this.clock = clock;
    }

    /**
     * start：记录预算起点并重置索引。
     */
    void start() {
        // Restarting also rewinds index to -1, so the same sequencer can walk the list again with
        // a fresh budget.
        this.startAtMs = clock.nowMs();
        this.index = -1;
        this.started = true;
    }

    /** 距预算起点流逝的毫秒。未 start 返回 0。 */
    long elapsedMs() {
        if (!started) return 0L;
        // A clock that moves backwards would give a negative difference; clamping to 0 keeps
        // remainingBudgetMs() from growing above budgetMs.
        long dt = clock.nowMs() - startAtMs;
        return dt < 0 ? 0L : dt;
    }

    /** 剩余预算毫秒。clamp 为非负。 */
    long remainingBudgetMs() {
        long r = budgetMs - elapsedMs();
        return r < 0 ? 0 : r;
    }

    /** 是否还剩足够预算启动一个新的尝试。 */
    boolean canRun() {
        return remainingBudgetMs() >= MIN_RUN_MS;
    }

    /**
     * 取下一个待尝试的档位；超出范围或剩余预算不足返回 null。调用方可用
     * {@link #effectiveReadyTimeoutMs()} 获得本档实际可用的 ready 等待上限。
     */
    LaunchAttemptVariant next() {
        if (!started) start();
        // The budget is checked before index moves, so a refused call leaves current() on the same
        // variant. For example, with 7,000 ms left (below 8,000) the call returns null and index
        // is unchanged.
        if (!canRun()) return null;
        index++;
        // Past the end, index keeps increasing on each call, and current() and hasMore() then
        // report nothing left.
        if (index >= variants.size()) return null;
        return variants.get(index);
    }

    /** 当前档位（未启动或越界返回 null）。 */
    LaunchAttemptVariant current() {
        if (!started || index < 0 || index >= variants.size()) return null;
        return variants.get(index);
    }

    /** 当前档位索引（未启动 = -1）。 */
    int currentIndex() {
        return index;
    }

    /** 当前之后是否还有下一档。 */
    boolean hasMore() {
        // Before the first next(), index is -1, so this is simply whether the list is non-empty.
        return index + 1 < variants.size();
    }

    /**
     * 当前档实际可用的 ready 超时（= 档位上限与剩余预算减 1s 中较小者，且不小于 5s）。
     */
    long effectiveReadyTimeoutMs() {
        LaunchAttemptVariant v = current();
        if (v == null) return 0L;
        // Example: with a 120,000 ms variant and 30,000 ms left, remain is 29,000 and wait is
        // 29,000. With 3,000 ms left, remain is 2,000 and the 5,000 ms floor wins, so the wait can
        // run past the budget.
        long remain = remainingBudgetMs() - 1_000L; // 留 1s 做收尾
        long wait = Math.min(v.getReadyTimeoutMs(), remain);
        return wait < 5_000L ? 5_000L : wait;
    }

    /**
     * 决策：根据尝试结果判断是否继续。
     *
     * @param result 本次尝试的结论
     * @return {@link #DECISION_SUCCESS} / {@link #DECISION_CONTINUE} / {@link #DECISION_EXHAUSTED}
     */
    int onResult(AttemptResult result) {
        // A null result is neither ready nor cancelled, so it falls through to the budget and list
        // checks, just like a failure.
        if (result != null && result.isReady()) {
            return DECISION_SUCCESS;
        }
        if (result != null && result.isCancelled()) {
            // 主动取消：不再推进。
            return DECISION_EXHAUSTED;
        }
        // This only reports the decision and does not advance index. A later next() can still
        // return null if the budget drops below MIN_RUN_MS in between.
        if (!hasMore() || !canRun()) {
            return DECISION_EXHAUSTED;
        }
        return DECISION_CONTINUE;
    }

    /** 已配置的档位序列。 */
    List<? extends LaunchAttemptVariant> getVariants() {
        return variants;
    }

    /** 预算毫秒。 */
    long getBudgetMs() {
        return budgetMs;
    }
}
