package com.splunk.df.metrics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.spark.SparkEnv;
import org.apache.spark.metrics.sink.Sink;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Sampling;
import com.codahale.metrics.Snapshot;
import com.splunk.logging.HttpEventCollectorSender;

/**
 * Spark metrics sink named by {@code spark.metrics.conf.*.sink.splunk.class}. Spark's MetricsSystem builds it
 * reflectively with (Properties, MetricRegistry), the properties being the {@code sink.splunk.*} keys without
 * their prefix: {@code url} and {@code token} of the HTTP event collector, and the optional {@code period} and
 * {@code unit} (10 SECONDS by default). Every period, and once more on stop, each metric of the registry is
 * posted as one event "sparkMetric" whose fields are the application id, the metric name and its values.
 */
public class SplunkSink implements Sink {
	private final MetricRegistry registry;
	private final HttpEventCollectorSender sender;
	private final long period;
	private final TimeUnit unit;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "splunk-metrics-sink");
		t.setDaemon(true);
		return t;
	});

	public SplunkSink(Properties property, MetricRegistry registry) {
		this.registry = registry;
		this.sender = newSender(property.getProperty("url"), property.getProperty("token"));
		this.period = Long.parseLong(property.getProperty("period", "10"));
		this.unit = TimeUnit.valueOf(property.getProperty("unit", "SECONDS").toUpperCase(Locale.ROOT));
	}

	/** A sender to the collector like the coordinator's dfsJobInfo one, with host metadata. */
	static HttpEventCollectorSender newSender(String url, String token) {
		Hashtable<String, String> metadata = new Hashtable<>();
		try {
			metadata.put("host", InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
		}
		HttpEventCollectorSender sender = new HttpEventCollectorSender(url, token, "", "", 10000, 10, 10240,
				"sequential", metadata);
		return sender;
	}

	@Override
	public void start() {
		scheduler.scheduleAtFixedRate(this::report, period, period, unit);
	}

	@Override
	public void stop() {
		scheduler.shutdown();
		report();
	}

	@Override
	public void report() {
		// the registry of a driver or executor belongs to one application; a master or worker has none
		SparkEnv env = SparkEnv.get();
		String appId = env == null ? "" : env.conf().get("spark.app.id", "");
		registry.getMetrics().forEach((name, metric) -> {
			Map<String, String> fields = new HashMap<>();
			fields.put("appId", appId);
			fields.put("metric", name);
			if (metric instanceof Gauge<?> gauge)
				fields.put("value", String.valueOf(gauge.getValue()));
			if (metric instanceof Counting counting)
				fields.put("count", String.valueOf(counting.getCount()));
			if (metric instanceof Metered metered) {
				fields.put("meanRate", String.valueOf(metered.getMeanRate()));
				fields.put("oneMinuteRate", String.valueOf(metered.getOneMinuteRate()));
			}
			if (metric instanceof Sampling sampling) {
				Snapshot snapshot = sampling.getSnapshot();
				fields.put("min", String.valueOf(snapshot.getMin()));
				fields.put("max", String.valueOf(snapshot.getMax()));
				fields.put("mean", String.valueOf(snapshot.getMean()));
				fields.put("p99", String.valueOf(snapshot.get99thPercentile()));
			}
			sender.send("", "sparkMetric", "", "", fields, "", "");
		});
		sender.flush();
	}
}
