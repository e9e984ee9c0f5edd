/*
 * The view of one launch attempt that LaunchSequencer and LocalRuntime need: an id and label for
 * logs and reports, the ready timeout the sequencer caps against its budget, and the stall timeout
 * after which a silent process is killed. LaunchVariant and BionicLaunchVariant implement it.
 */
package com.melrotec.phone.local;

/**
 * 一次完整启动尝试（档位）的公共抽象：编排器只关心 id、标签与两个超时。
 */
interface LaunchAttemptVariant {

    /** 档位 id，例如 {@code "L1"}。 */
    String getId();

    /** 档位的中文标签，用于日志、诊断与成功提示。 */
    String getLabel();

    /** 本档等待就绪的上限（毫秒）；实际等待再由 {@link LaunchSequencer} 按剩余预算收紧。 */
    long getReadyTimeoutMs();

    /** 启动后一直没有任何输出时判定为卡死的时长（毫秒）。 */
    long getStallTimeoutMs();
}
