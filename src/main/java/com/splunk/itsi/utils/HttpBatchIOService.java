/*
 * Buffers items handed in by callers and sends them in batches as HTTP POST bodies to one URL
 * through a pooled HTTP client. A flush starts in one of two ways. The daemon Timer calls run once
 * per flush period. Also, produce passes a flush task to the fixed worker pool once the queue
 * grows past batchSize. Each flush drains whatever is queued at that moment and builds the body
 * from the type of the first item: strings are joined together, and anything else becomes a JSON
 * array. A shutdown hook stops the worker pool when the JVM exits.
 */
package com.splunk.itsi.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Throwables;
import com.splunk.itsi.kvlogging.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The object is its own TimerTask, so the Timer thread calls run, which flushes.
 */
public class HttpBatchIOService extends TimerTask implements BatchIOService {

	/**
	 * Unbounded queue shared by callers of produce, the timer thread and the pool workers.
	 */
	private BlockingQueue<Object> itemsQueue;

	private Timer timer;

	private long flushPeriodMilliSeconds;

	private long batchSize;

	private String url;

	private Map<String, String> httpHeader;

	private String contentType;

	/**
	 * Set only from a positive constructor argument, and it sizes both the worker pool and the
	 * HTTP connection limits.
	 */
	private int consumerCount;
	private ExecutorService consumerExecutors;
	private HttpPoolExecutorService httpPoolExecutorService;

	private ObjectMapper mapper;

	private String producerName;

	private static final Logger LOGGER = LogManager.getLogger(HttpBatchIOService.class.getName());

	public HttpBatchIOService(String url, Map<String, String> httpHeader, String contentType, int consumerCount,
			String producerName) {
		this(DEFAULT_BATCH_SIZE, DEFAULT_FLUSH_PERIOD_MILLISECONDS, url, httpHeader, contentType, consumerCount, producerName);
	}

	public HttpBatchIOService(long batchSize, long flushPeriodMilliSeconds, String url, Map<String, String> httpHeader,
			String contentType, int consumerCount, String producerName) {
		this.batchSize = batchSize;
		this.flushPeriodMilliSeconds = flushPeriodMilliSeconds;
		this.url = url;
		this.httpHeader = httpHeader;
		this.contentType = contentType;
		this.producerName = producerName;
		// Daemon timer, so it does not keep the JVM alive. The first flush comes one period after
		// construction and then repeats each period.
		this.timer = new Timer(true);
		this.timer.scheduleAtFixedRate(this, flushPeriodMilliSeconds, flushPeriodMilliSeconds);
		this.itemsQueue = new LinkedBlockingDeque<Object>();
		if (consumerCount > 0) {
			this.consumerCount = consumerCount;
		}
		this.consumerExecutors = Executors.newFixedThreadPool(this.consumerCount);
		this.httpPoolExecutorService = HttpPoolExecutorService.custom().setInactivityTimeoutMilliSecs(100)
				.setPoolSize(this.consumerCount).setRoutePoolSize(this.consumerCount).build();

		JsonFactory factory = new JsonFactory();
		this.mapper = new ObjectMapper(factory);

		// Gives running flushes up to 1000 ms to finish, then shutdownNow interrupts whatever is
		// left.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				consumerExecutors.shutdown();
				try {
					if (!consumerExecutors.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
						LOGGER.error("Failed to terminate consumerExecutors");
					}

				} catch (Exception ex) {
					LOGGER.error(LogHelper.GenerateLogMessage("Status", "Stopping", "FunctionName",
							"HttpBatchIOService::consumerExecutors::shutdown", "ErrorMessage", ex.getMessage(),
							"StackTrace", com.google.common.base.Throwables.getStackTraceAsString(ex)));
				} finally {
					consumerExecutors.shutdownNow();
				}
			}
		});
	}

	@Override
	public void produce(Object item) {

		try {
			// Retries in 10 ms waits until the item is accepted.
			while (!itemsQueue.offer(item, 10, TimeUnit.MILLISECONDS)) {

			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag, then inserts without waiting so the item is still
			// queued.
			Thread.currentThread().interrupt();
			itemsQueue.offer(item);
		} catch (Exception ex) {
			LOGGER.error(LogHelper.GenerateLogMessage("Status", "Waiting", "FunctionName",
					"HttpBatchIOService::produce", "ErrorMessage", ex.getMessage(), "StackTrace",
					com.google.common.base.Throwables.getStackTraceAsString(ex)));
		}

		// The test is strictly greater: with batchSize 100, the 101st queued item schedules a
		// flush. Later flush tasks that find the queue already drained do nothing.
		if (itemsQueue.size() > batchSize) {
			consume();
		}
	}

	@Override
	public void consume() {
		// Runs the flush on a pool thread so the producer does not wait on the HTTP call.
		Runnable worker = () -> flush();
		this.consumerExecutors.execute(worker);
	}

	@Override
	public void run() {
		// Flushes on the timer thread itself, so a slow POST delays later ticks, which then run
		// close together to catch up.
		flush();
	}

	public void flush() {
		List<Object> itemsList = new ArrayList<Object>();

		// drainTo removes the items it moves, so concurrent flushes split the queue instead of
		// sending an item twice.
		this.itemsQueue.drainTo(itemsList);

		int qSize = itemsList.size();
		if (qSize > 0) {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "HttpBatchIOServiceFlush", "Name",
						this.producerName, "Status", "Started", "Size", qSize));
			}

			try {

				HttpResponseMessage resp = null;
				// The first item's type decides the payload format for the whole batch.
				if (itemsList.get(0)instanceof String) {
					StringBuilder batchItemsStringBuilder = new StringBuilder();

					for (Object item : itemsList) {
						// Strings are joined with no separator, so "a\n" and "b\n" become
						// "a\nb\n". Any delimiter must already be in the items.
						batchItemsStringBuilder.append((String) item);
					}

					resp = this.httpPoolExecutorService.executePost(this.url, this.httpHeader,
							batchItemsStringBuilder.toString(), this.contentType);

				} else {
					ArrayNode actionsArrayNodes = this.mapper.createArrayNode();

					for (Object item : itemsList) {
						try {
							// JsonNode items go in unchanged and other objects are converted by
							// Jackson. A failed conversion skips only that item.
							if (item instanceof JsonNode) {
								actionsArrayNodes.add((JsonNode) item);
								continue;
							}
							actionsArrayNodes.add((JsonNode) this.mapper.convertValue(item, JsonNode.class));
						} catch (Exception e) {
							LOGGER.warn(LogHelper.GenerateLogMessage("FunctionName", "HttpBatchIOServiceFlush",
									"Status", "Skipped", "Name", this.producerName, "ErrorMessage", e.getMessage(),
									"StackTrace", com.google.common.base.Throwables.getStackTraceAsString(e)));
						}
					}
					resp = this.httpPoolExecutorService.executePost(this.url, this.httpHeader,
							mapper.writeValueAsString(actionsArrayNodes), this.contentType);
					actionsArrayNodes.removeAll();
				}
				// Only status 200 or 201 counts as success. A null response or any other status is
				// logged, and the batch is not re-queued.
				if (resp == null || (resp.getStatus() != 200) && (resp.getStatus() != 201)) {

					LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "Name", this.producerName,
							"FunctionName", "HttpBatchIOServiceFlush"));

				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(LogHelper.GenerateLogMessage("FunctionName", "HttpBatchIOServiceFlush", "Name",
								this.producerName, "Status", "Completed", "Status", resp.getStatus()));
					}
				}

			} catch (Exception ex) {
				LOGGER.error(LogHelper.GenerateLogMessage("Status", "Failed", "Name", this.producerName,
						"FunctionName", "HttpBatchIOServiceFlush", "ErrorMessage", ex.getMessage(), "StackTrace",
						com.google.common.base.Throwables.getStackTraceAsString(ex)));

			} finally {
				itemsList.clear();
			}
		}
	}
}
