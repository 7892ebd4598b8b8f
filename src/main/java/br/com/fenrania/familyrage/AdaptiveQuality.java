/*
 * Collects wait times in windows of 120. When a window shows a few large spikes over a low median,
 * it raises a jitter margin of up to 2 that recommend adds to the configured delay, and two calm
 * windows in a row lower it by one.
 */
package br.com.fenrania.familyrage;

import java.util.Arrays;

/** Pure network-quality model for adaptive input delay. */
final class AdaptiveQuality {
    private final double[] waits=new double[120];
    private int count;
    private int extra;
    private int withoutIntermittentJitter;
    private double p95;

    /** Configured delay clamped to the valid range plus the jitter margin. */
    int recommend(int configuredDelay) {
        return Math.min(AdaptiveInputs.MAX_DELAY,
            Math.max(AdaptiveInputs.MIN_DELAY,Math.min(
            AdaptiveInputs.MAX_DELAY,configuredDelay))+extra);
    }

    void observe(double waitMilliseconds,int wallDelay) {
        // Waits are clamped to 0..1000 ms, and analysis runs only once the window fills.
        waits[count++]=Math.max(0,Math.min(1000,waitMilliseconds));
        if(count<waits.length) return;
        int elevated=0;
        for(double wait:waits) if(wait>8) elevated++;
        double[] sorted=waits.clone();
        Arrays.sort(sorted);
        p95=sorted[113];
        double median=(sorted[59]+sorted[60])/2;
        boolean serializedJitter=elevated>=8&&elevated<=40&&
            median<4&&p95-median>8;
        if(serializedJitter) {
            // With median 2 and p95 20, (20-2-4)/16.67 rounds up to 1.
            extra=Math.max(extra,Math.min(2,
                (int)Math.ceil((p95-median-4)/16.666667)));
            withoutIntermittentJitter=0;
        } else if((withoutIntermittentJitter+=waits.length)>=240) {
            extra=Math.max(0,extra-1);
            withoutIntermittentJitter=0;
        }
        count=0;
    }

    double waitP95() {
        return p95;
    }
}
