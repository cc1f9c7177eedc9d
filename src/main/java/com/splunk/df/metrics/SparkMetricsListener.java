package com.splunk.df.metrics;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.SparkConf;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerApplicationStart;
import org.apache.spark.scheduler.SparkListenerEvent;
import org.apache.spark.scheduler.SparkListenerExecutorAdded;
import org.apache.spark.scheduler.SparkListenerExecutorRemoved;
import org.apache.spark.scheduler.SparkListenerJobEnd;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerStageSubmitted;
import org.apache.spark.scheduler.StageInfo;

import com.splunk.logging.HttpEventCollectorSender;

/**
 * Spark listener named by {@code spark.extraListeners}; Spark builds it with the context's SparkConf. Each
 * application, job, stage and executor event it receives is posted at once to the HTTP event collector of the
 * metrics sink settings ({@code spark.metrics.conf.*.sink.splunk.url/token}), as one event named by the Spark
 * event's class, with the application id and the event's ids, names and times as fields.
 */
public class SparkMetricsListener extends SparkListener {
	private final SparkConf conf;
	private final HttpEventCollectorSender sender;

	public SparkMetricsListener(SparkConf conf) {
		this.conf = conf;
		// Both keys come from the sink settings, so listener events and sink metrics go to the
		// same collector. SparkConf.get without a default throws NoSuchElementException when a key
		// is unset, which makes construction fail.
		this.sender = SplunkSink.newSender(conf.get("spark.metrics.conf.*.sink.splunk.url"),
				conf.get("spark.metrics.conf.*.sink.splunk.token"));
	}

	@Override
	public void onApplicationStart(SparkListenerApplicationStart e) {
		send(e, "appName", e.appName(), "sparkUser", e.sparkUser(), "time", e.time());
	}

	@Override
	public void onApplicationEnd(SparkListenerApplicationEnd e) {
		send(e, "time", e.time());
	}

	@Override
	public void onJobStart(SparkListenerJobStart e) {
		// stageIds is a Scala sequence; mkString joins it as, for example, "3,4,5".
		send(e, "jobId", e.jobId(), "stageIds", e.stageIds().mkString(","), "time", e.time());
	}

	@Override
	public void onJobEnd(SparkListenerJobEnd e) {
		send(e, "jobId", e.jobId(), "result", e.jobResult(), "time", e.time());
	}

	@Override
	public void onStageSubmitted(SparkListenerStageSubmitted e) {
		StageInfo s = e.stageInfo();
		send(e, "stageId", s.stageId(), "attempt", s.attemptNumber(), "name", s.name(), "numTasks", s.numTasks());
	}

	@Override
	public void onStageCompleted(SparkListenerStageCompleted e) {
		StageInfo s = e.stageInfo();
		send(e, "stageId", s.stageId(), "attempt", s.attemptNumber(), "name", s.name(), "numTasks", s.numTasks(),
				"status", s.getStatusString(), "executorRunTime", s.taskMetrics().executorRunTime());
	}

	@Override
	public void onExecutorAdded(SparkListenerExecutorAdded e) {
		send(e, "executorId", e.executorId(), "host", e.executorInfo().executorHost(), "cores",
				e.executorInfo().totalCores(), "time", e.time());
	}

	@Override
	public void onExecutorRemoved(SparkListenerExecutorRemoved e) {
		send(e, "executorId", e.executorId(), "reason", e.reason(), "time", e.time());
	}

	/** Posts the event now, with the application id and the given field name/value pairs. */
	private void send(SparkListenerEvent event, Object... namesAndValues) {
		Map<String, String> fields = new HashMap<>();
		// This is read at every event, so until Spark sets spark.app.id the field is the empty
		// string.
		fields.put("appId", conf.get("spark.app.id", ""));
		// Names sit at even indexes and each value follows its name. An odd count throws
		// ArrayIndexOutOfBoundsException, and a null value becomes the text "null".
		for (int i = 0; i < namesAndValues.length; i += 2)
			fields.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
		// The message is the event's simple class name, for example "SparkListenerJobEnd".
		sender.send("", event.getClass().getSimpleName(), "", "", fields, "", "");
		// Flushing here posts each event at once rather than waiting for a batch to fill or its
		// delay to pass.
		sender.flush();
	}
}
