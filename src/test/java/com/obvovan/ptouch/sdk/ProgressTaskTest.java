/*
 * Checks that ProgressTask keeps its earlier total when given a negative one and logs an error
 * under its tag. It also checks that callbacks report cumulative progress as a percentage of the
 * total.
 */
package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProgressTaskTest {
    @Test
    public void keepsTotalAndReportsPercentage() {
        ProgressTask task = new ProgressTask("copy");
        task.setTotal(8);
        task.setTotal(-1);
        assertEquals(8, task.getTotal());
        // Only the text before " (" is compared.
        assertEquals("Error: Failed to set total", ShadowLog.getLogsForTag("ProgressTask").get(0).msg.split(" \\(")[0]);

        List<String> seen = new ArrayList<>();
        task.addCallBack((name, percentage) -> seen.add(name + " " + percentage));
        task.updateProgress(2);
        task.updateProgress(4);
        // Total 8: the first update reaches 2 of 8 = 25, and the second reaches 2+4 = 6 of 8 = 75.
        assertEquals(Arrays.asList("copy 25", "copy 75"), seen);
    }
}
