/*
 * Schedules calls to other models' services by name on a Netty hashed wheel timer, either once
 * after a delay or repeatedly at a fixed interval. The four public entry points only set the
 * has_args and isCycle flags before passing to executeTask. executeTask validates the input, gets
 * or creates the task record through TaskInfo.getJob, marks it executing, and stores the Timeout
 * in TaskUtil.taskMap under the record id. When the timer fires, a fresh Meta is opened and doTask
 * checks for cancellation, runs the optional pre service, the main service and the optional post
 * service, commits, and records the elapsed time. A cycle task then re-registers its own TimerTask
 * unless it was cancelled. cancelTask finds the record by name and delegates to
 * TaskInfo.cancelTask.
 */
package com.lanrilor.iiot.apps.taskscheduler.model;

import com.lanrilor.iiot.apps.taskscheduler.common.TaskUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_task_scheduler",
        type = SDK.Model.ModelType.Data,
        displayName = "任务调度模型")
public class TaskScheduler extends Model {

    /**
     * The logger is named "scheduler" rather than after the class, so its output can be configured
     * under that category.
     */
    final static Logger logger = LoggerFactory.getLogger("scheduler");

    /**
     * 时间轮
     * 默认每200ms走一格，共1024个格子，可通过配置修改
     */
    static HashedWheelTimer wheel_timer = null;

    /**
     * Every construction reads the configuration again and replaces the static wheel_timer with a
     * new started timer. Timeouts created afterwards go to the newest timer.
     */
    public TaskScheduler() {
        long tickDuration = 200;
        int wheelSize = 1024;
        // If parsing throws, the assignment never happens and tickDuration keeps 200. For example,
        // the value "abc" leaves a 200 ms tick.
        try {
            String duration = ConfigUtils.get("iiot_task_scheduler.wheeltimer.tickduration");
            if (StringUtils.isNotBlank(duration)) {
                tickDuration = Long.parseLong(duration);
            }
            logger.info(String.format("时间轮时间间隔配置为%s毫秒", tickDuration));
        } catch (NumberFormatException ex) {
            logger.warn("时间轮时间间隔配置有误，已设置为默认值200毫秒");
        }

        // Same fallback as above: a non-numeric wheelsize leaves wheelSize at 1024.
        try {
            String size = ConfigUtils.get("iiot_task_scheduler.wheeltimer.wheelsize");
            if (StringUtils.isNotBlank(size)) {
                wheelSize = Integer.parseInt(size);
            }
            logger.info(String.format("每个时间轮的槽位数量配置为%s毫秒", wheelSize));
        } catch (NumberFormatException ex) {
            logger.warn("每个时间轮的槽位数量配置有误，已设置为默认值1024");
        }

        // Netty rounds the wheel size up to a power of two. One full turn at the defaults is 200
        // ms × 1024 = 204.8 s, and longer delays wait extra rounds. Firing accuracy is limited to
        // one tick.
        wheel_timer = new HashedWheelTimer(tickDuration, TimeUnit.MILLISECONDS, wheelSize);
        // Starts the worker thread now instead of on the first newTimeout call.
        wheel_timer.start();
    }


    /**
     * 延时调度服务（带参数）
     *
     * @param rs              数据库源
     * @param job_name        调度任务名称 需要唯一
     * @param model_name      需要调度的模型名称
     * @param service_name    需要调度的服务名称
     * @param argument        需要调度的服务参数
     * @param delay_time      延迟时间（毫秒）
     * @param extend_service  扩展调度的其他服务（需要延时执行的服务）
     *                        格式:
     *                        {
     *                        pre_execute_model: 调度前执行方法的模型名称
     *                        pre_execute_service: 调度前执行方法的服务名称
     *                        post_execute_model: 调度后执行方法的模型名称
     *                        post_execute_service: 调度后执行方法的服务名称
     *                        }
     */
    public void delay_with_args(RecordSet rs,
                                String job_name,
                                String model_name,
                                String service_name,
                                Object argument,
                                long delay_time,
                                Map<String, String> extend_service) {
        // A one-shot call with an argument: has_args is true and isCycle is false, and delay_time
        // is the wait before the single run.
        executeTask(rs, job_name, model_name, service_name, true, argument, delay_time, extend_service, false);
    }

    /**
     * 定时调度服务（带参数）
     *
     * @param rs              数据库源
     * @param job_name        调度任务名称 需要唯一
     * @param model_name      需要调度的模型名称
     * @param service_name    需要调度的服务名称
     * @param argument        需要调度的服务参数
     * @param period_time     调度间隔时间（毫秒）
     * @param extend_service  扩展调度的其他服务（需要延时执行的服务）
     *                        格式:
     *                        {
     *                        pre_execute_model: 调度前执行方法的模型名称
     *                        pre_execute_service: 调度前执行方法的服务名称
     *                        post_execute_model: 调度后执行方法的模型名称
     *                        post_execute_service: 调度后执行方法的服务名称
     *                        }
     */
    public void cycle_with_args(RecordSet rs,
                                String job_name,
                                String model_name,
                                String service_name,
                                Object argument,
                                long period_time,
                                Map<String, String> extend_service) {
        // The period doubles as the initial delay, so the first run happens period_time after
        // scheduling, not immediately.
        executeTask(rs, job_name, model_name, service_name, true, argument, period_time, extend_service, true);
    }

    /**
     * 延时调度服务（无参数）
     *
     * @param rs              数据库源
     * @param job_name        调度任务名称 需要唯一
     * @param model_name      需要调度的模型名称
     * @param service_name    需要调度的服务名称
     * @param delay_time      延迟时间（毫秒）
     * @param extend_service  扩展调度的其他服务（需要延时执行的服务）
     *                        格式:
     *                        {
     *                        pre_execute_model: 调度前执行方法的模型名称
     *                        pre_execute_service: 调度前执行方法的服务名称
     *                        post_execute_model: 调度后执行方法的模型名称
     *                        post_execute_service: 调度后执行方法的服务名称
     *                        }
     */
    public void delay(RecordSet rs,
                      String job_name,
                      String model_name,
                      String service_name,
                      long delay_time,
                      Map<String, String> extend_service) {
        // has_args is false, so argument is passed as null and the service is called without it.
        executeTask(rs, job_name, model_name, service_name, false, null, delay_time, extend_service, false);
    }

    /**
     * 定时调度服务（无参数）
     *
     * @param rs              数据库源
     * @param job_name        调度任务名称 需要唯一
     * @param model_name      需要调度的模型名称
     * @param service_name    需要调度的服务名称
     * @param period_time     调度间隔时间（毫秒）
     * @param extend_service  扩展调度的其他服务（需要定期执行的服务）
     *                        格式:
     *                        {
     *                        pre_execute_model: 调度前执行方法的模型名称
     *                        pre_execute_service: 调度前执行方法的服务名称
     *                        post_execute_model: 调度后执行方法的模型名称
     *                        post_execute_service: 调度后执行方法的服务名称
     *                        }
     */

    public void cycle(RecordSet rs,
                      String job_name,
                      String model_name,
                      String service_name,
                      long period_time,
                      Map<String, String> extend_service) {
        // Repeats without an argument. Each run is scheduled period_time after the previous run
        // finishes.
        executeTask(rs, job_name, model_name, service_name, false, null, period_time, extend_service, true);
    }

    /**
     * 手动取消调度任务
     *
     * @param rs       数据库源
     * @param job_name 需要取消的调度任务名称
     */
    public void cancelTask(RecordSet rs, String job_name) {
        // The lookup goes through the iiot_task_info model. job.call("cancelTask") runs
        // TaskInfo.cancelTask on the found record, which cancels the Timeout and sets the status
        // to canceled.
        RecordSet job = rs.getMeta().get("iiot_task_info").find(Filter.equal("name", job_name), 1, 0, "");
        if (!Objects.isNull(job) && job.any()) {
            job.call("cancelTask");
        } else {
            logger.warn(String.format("未找到【%s】的调度任务，取消结束", job_name));
        }
    }

    /**
     * 根据执行类型和时间执行调度任务
     *
     * @param rs              数据库源
     * @param job_name        调度任务名称 需要唯一
     * @param model_name      需要调度的模型名称
     * @param service_name    需要调度的服务名称
     * @param has_args        是否携带参数
     * @param argument        需要调度的服务参数
     * @param time            延迟时间（毫秒）
     * @param extend_service  扩展调度的其他服务（需要延时执行的服务）
     *                        格式:
     *                        {
     *                        pre_execute_model: 调度前执行方法的模型名称
     *                        pre_execute_service: 调度前执行方法的服务名称
     *                        post_execute_model: 调度后执行方法的模型名称
     *                        post_execute_service: 调度后执行方法的服务名称
     *                        }
     * @param isCycle         是否定时执行
     */
    private void executeTask(RecordSet rs,
                             String job_name,
                             String model_name,
                             String service_name,
                             Boolean has_args,
                             Object argument,
                             long time,
                             Map<String, String> extend_service, boolean isCycle) {
        if (StringUtils.isBlank(job_name)) {
            throw new IllegalArgumentException("任务名称不能为空");
        }
        if (StringUtils.isBlank(model_name)) {
            throw new IllegalArgumentException("执行模型名称不能为空");
        }
        if (StringUtils.isBlank(service_name)) {
            throw new IllegalArgumentException("执行服务名称不能为空");
        }
        // A time of 0 is allowed and fires on the next tick. Negative values are rejected before
        // any record is touched.
        if (time < 0) {
            throw new IllegalArgumentException("时间不能小于0");
        }
        // Reusing a name returns the existing record and id, so the put below replaces that id's
        // earlier taskMap entry.
        RecordSet job = (RecordSet) rs.getMeta().get("iiot_task_info").call("getJob", job_name, model_name, service_name);
        // Sets the status to executing even if the record was canceled before. Scheduling the same
        // name again therefore reactivates it.
        job.call("startTask");
        TaskUtil.taskMap.put(job.getId(), wheel_timer.newTimeout(new TimerTask() {
            @Override
            public void run(Timeout timeout) {
                // Each firing works on its own Meta from createNewMeta, which try-with-resources
                // closes when the tick ends. It does not reuse the Meta of the call that scheduled
                // it.
                try (Meta meta = rs.getMeta().createNewMeta()) {
                    // This local rs shadows the method parameter, so doTask receives the scheduler
                    // record set of the new Meta.
                    RecordSet rs = meta.get("iiot_task_scheduler");
                    RecordSet current = (RecordSet) meta.get("iiot_task_info").call("getJob", job_name, model_name, service_name);
                    // The status read here, before doTask runs, decides whether a cycle task is
                    // rescheduled.
                    String status = current.getStr("status");
                    doTask(rs, job_name, model_name, service_name, has_args, argument, extend_service, isCycle);
                    if (isCycle) {
                        if (!"canceled".equals(status)) {
                            // Re-registers the same TimerTask and overwrites the map entry, so
                            // cancelTask always finds the latest Timeout. With a 5000 ms period
                            // and a 300 ms run, the next firing is about 5300 ms after the
                            // previous one.
                            TaskUtil.taskMap.put(current.getId(), wheel_timer.newTimeout(this, time, TimeUnit.MILLISECONDS));
                        }
                    }
                }
                catch (Exception ignored) {
                    // An exception thrown outside doTask, for example by getJob, is logged with
                    // all parameters here. In that case the reschedule step is skipped, and a
                    // cycle task stops.
                    logger.error("时间戳执行异常，{},{},{},{},{},{},{},{},{},{},{}",
                            job_name, model_name, service_name, has_args, argument, time, extend_service, isCycle,ignored);
                }
            }
        }, time, TimeUnit.MILLISECONDS));
    }

    /**
     * 执行对应的调度任务
     *
     * @param rs              数据库源
     * @param job_name        调度任务名称 需要唯一
     * @param model_name      需要调度的模型名称
     * @param service_name    需要调度的服务名称
     * @param has_args        是否携带参数
     * @param argument        需要调度的服务参数
     * @param extend_service  扩展调度的其他服务（需要延时执行的服务）
     *                        格式:
     *                        {
     *                        pre_execute_model: 调度前执行方法的模型名称
     *                        pre_execute_service: 调度前执行方法的服务名称
     *                        post_execute_model: 调度后执行方法的模型名称
     *                        post_execute_service: 调度后执行方法的服务名称
     *                        }
     * @param is_period       是否为定时任务
     */
    private void doTask(RecordSet rs,
                        String job_name,
                        String model_name,
                        String service_name,
                        Boolean has_args,
                        Object argument,
                        Map<String, String> extend_service,
                        Boolean is_period) {
        // Reloads the record through the same Meta so that a cancellation made after scheduling is
        // seen. A canceled task returns without calling any service.
        RecordSet job = (RecordSet) rs.getMeta().get("iiot_task_info").call("getJob", job_name, model_name, service_name);
        String status = job.getStr("status");
        if ("canceled".equals(status)) {
            logger.info(String.format("%s任务【%s】已取消，调度结束", is_period ? "定时" : "延时", job_name));
            return;
        }

        try {
            long startTime = System.currentTimeMillis(); // 获取开始时间

            //调度主要任务前的扩展服务
            if (!Objects.isNull(extend_service)) {
                // The pre service runs only when both keys are present. A null extend_service or a
                // single key skips it.
                if (extend_service.containsKey("pre_execute_model")
                        && extend_service.containsKey("pre_execute_service")) {
                    String pre_model_name = extend_service.get("pre_execute_model");
                    String pre_service_name = extend_service.get("pre_execute_service");

                    rs.getMeta().get(pre_model_name).call(pre_service_name);
                }
            }

            //调度对应的任务
            if (!has_args) {
                // The service is called with or without the argument depending on has_args, which
                // reflects the public method used.
                rs.getMeta().get(model_name).call(service_name);
            } else {
                rs.getMeta().get(model_name).call(service_name, argument);
            }

            //调度主要任务后的扩展服务
            if (!Objects.isNull(extend_service)) {
                if (extend_service.containsKey("post_execute_model")
                        && extend_service.containsKey("post_execute_service")) {
                    String post_model_name = extend_service.get("post_execute_model");
                    String post_service_name = extend_service.get("post_execute_service");

                    rs.getMeta().get(post_model_name).call(post_service_name);
                }
            }

            // One commit covers all the service calls. The last_execution_time set below happens
            // after this commit and is committed on its own.
            rs.getMeta().commit();

            // Everything after the first commit below belongs to the timing and its separate
            // commit.
            long endTime = System.currentTimeMillis(); // 获取结束时间

            // The elapsed time covers the pre service, the main service, the post service and the
            // first commit. For example, a start of 1000 and an end of 1350 stores 350.
            long milliseconds = (endTime - startTime); // 计算执行时间（毫秒）
            job.set("last_execution_time", milliseconds);
            // This second commit persists last_execution_time only. If the service work fails,
            // neither commit runs.
            rs.getMeta().commit();

            logger.debug("{}任务【{}】调度成功，模型【{}】,服务【{}】,执行总耗时{}毫秒",
                    is_period ? "定时" : "延时", job_name, model_name, service_name, milliseconds);
            //关闭rs，继续后续定时任务调度
            rs.getMeta().close();
        } catch (Exception ex) {
            //打印错误信息，中断事务，继续后续定时任务调度
            logger.error("{}任务【{}】调度失败，模型【{}】,服务【{}】,错误信息：{}",
                    is_period ? "定时" : "延时", job_name, model_name, service_name, ex.getMessage());
            // On failure the Meta is closed without committing, so last_execution_time is not
            // updated and the status stays as it was. A cycle task is still rescheduled by the
            // caller.
            rs.getMeta().close();
        }
    }


}
