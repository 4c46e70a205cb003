/*
 * Holds a cron task's id, expression text, active time window and request context, and parses the
 * expression into a CronExpression only when first needed. getCronExpression and resetExpr
 * synchronize on the task, so an update from addTask does not interleave with the cron thread
 * reading the expression. The request context is not part of the constructor and must be set
 * separately.
 */
package kd.bos.archive.schedule.cron;

import java.util.Date;

import kd.bos.context.RequestContext;

public final class CronTask {

  private final long id;

  private String expr;

  private Date startTime;

  private Date endTime;

  private CronExpression cronExpression;

  private RequestContext requestContext;

  public CronTask(long id, String expr, Date startTime, Date endTime) {
    this.id = id;
    this.expr = expr;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public long getId() {
    return id;
  }

  public String getExpr() {
    return expr;
  }

  public Date getStartTime() {
    return startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  /**
   * Assigns the new text before parsing it, so if parsing throws, expr already holds the new text
   * and the next getCronExpression call parses it again.
   */
  public synchronized void resetExpr(String expr) {
    this.expr = expr;
    this.cronExpression = null;
    getCronExpression();
  }

  public synchronized CronExpression getCronExpression() {
    if (cronExpression == null) {
      cronExpression = new CronExpression(expr);
    }
    return cronExpression;
  }

  public RequestContext getRequestContext() {
    return requestContext;
  }

  public void setRequestContext(RequestContext requestContext) {
    this.requestContext = requestContext;
  }

  @Override
  public String toString() {
    return "CronTask{" + id + ':' + expr + '}';
  }
}
