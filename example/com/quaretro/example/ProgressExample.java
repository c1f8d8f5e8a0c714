// Example of the printer SDK's ProgressTask, a library class: registers a task, adds a callback that
// prints each progress, sets a total and updates progress by the given steps.
//   mvn -B -q test -Dtest=ProgressExample -Dtotal=4 -Dsteps=1,1,2
package com.quaretro.example;

import com.obvovan.ptouch.sdk.ProgressTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressExample {
  @Test
  public void run() {
    ProgressTask task = new ProgressTask(System.getProperty("name", "print"));
    task.addCallBack((name, percentage) -> System.out.println(name + ": " + percentage + "%"));
    task.setTotal(Integer.getInteger("total", 4));
    System.out.println("total: " + task.getTotal());
    for (String step : System.getProperty("steps", "1,1,2").split(",")) {
      task.updateProgress(Integer.parseInt(step.trim()));
    }
  }
}
