/*
 * Wraps the Splunk Java SDK: it builds authenticated Service connections, runs searches, waits for
 * them to finish and inspects job messages. createSearchJobWithRetries drives the flow. Each
 * attempt goes through createSearchJob, which blocks in waitForJobToComplete, and then
 * didJobMessagesHaveMatchingPattern reads the messages via getMessagesFromJob to decide whether to
 * run again. All members are static, and the only field is the logger, apart from the process-wide
 * SSL settings that getService applies.
 */
package com.splunk.itsi.event.management.sdk;

import com.splunk.HttpService;
import com.splunk.Job;
import com.splunk.Record;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;
import com.splunk.ServiceArgs;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.utils.CommonUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unchecked")
public class SplunkServiceUtils {
    private static final Logger LOGGER = LogManager.getLogger(SplunkServiceUtils.class.getName());

    public static Service getService(final String splunkdUri, String sessionKey, String user, String app)
            throws MalformedURLException {
        final ServiceArgs serviceArgs = new ServiceArgs();
        final URL url = new URL(splunkdUri);
        serviceArgs.setHost(url.getHost());
        serviceArgs.setPort(url.getPort());
        serviceArgs.setScheme(url.getProtocol());

        // Splunk reads the token in the form "Splunk <key>": a bare key such as abc becomes
        // "Splunk abc". A key that already starts with Splunk, or a null key, passes through
        // unchanged.
        if (sessionKey != null && !sessionKey.startsWith("Splunk")) {
            sessionKey = "Splunk " + sessionKey;
        }

        serviceArgs.setToken(sessionKey);
        serviceArgs.setApp(app);
        serviceArgs.setOwner(user);
        serviceArgs.setToken(sessionKey);

        // Both setters are static, so certificate validation and TLS 1.2 apply to every Service in
        // the process, not just this one.
        HttpService.setValidateCertificates(true);
        Service.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);

        return new Service(serviceArgs);
    }

    /**
     * Same setup as above, but authenticates with user name and password instead of a token.
     */
    public static Service getService(final String splunkdUri, String userName, String password)
            throws MalformedURLException {
        final ServiceArgs serviceArgs = new ServiceArgs();
        final URL url = new URL(splunkdUri);
        serviceArgs.setHost(url.getHost());
        serviceArgs.setPort(url.getPort());
        serviceArgs.setScheme(url.getProtocol());
        serviceArgs.setUsername(userName);
        serviceArgs.setPassword(password);

        HttpService.setValidateCertificates(true);
        Service.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);

        return new Service(serviceArgs);
    }


    /**
     * Returns true only when CommonUtils.isMessagePresentInList finds the pattern among the job's
     * messages. A null job or null pattern is logged and treated as no match.
     */
    public static boolean didJobMessagesHaveMatchingPattern(Job job, String messagesString){
        if(job == null) {
            LOGGER.info(LogHelper.GenerateLogMessage(
                    "FunctionName", "RunSplunkSearch",
                    "FunctionStep", "DidJobMessagesHaveMatchingPattern",
                    "Status", "NotFound", "FunctionResult", false ,"ErrorLogPattern", messagesString, "JobSID", null,
                    "FunctionMessage", "The job was unusually null so returning false without doing anything"));
            return false;
        }
        if (messagesString == null){
            LOGGER.info(LogHelper.GenerateLogMessage(
                    "FunctionName", "RunSplunkSearch",
                    "FunctionStep", "DidJobMessagesHaveMatchingPattern",
                    "Status", "NotFound", "ErrorLogPattern", messagesString,  "JobSID", job.getSid(),
                    "FunctionMessage", "The regexPatternString was unusually null so returning false without doing anything"));
            return false;
        }
        List<String> messages = getMessagesFromJob(job);
        return CommonUtils.isMessagePresentInList(messages, messagesString);
    }

    /**
     * Reads the job's messages and logs them at error level, or logs one info line when there are
     * none.
     */
    public static void  logAllJobMessages(Job job) {
        if (job == null)
        {
            LOGGER.info(LogHelper.GenerateLogMessage(
                    "FunctionName", "RunSplunkSearch",
                    "FunctionStep", "LogAllJobMessages",
                    "Status", "NotFound",
                    "FunctionMessage", "The job was unusually null so returning without doing anything"));
            return;
        }
        List<String> messages = getMessagesFromJob(job);
        logSearchErrorMessageList(messages);
    }


    /**
     * A non-empty list is always logged at error level with status Failed, whatever the messages
     * contain.
     */
    public static void logSearchErrorMessageList(List<String> items)
    {
        if(items == null || items.size() == 0){
            LOGGER.info(LogHelper.GenerateLogMessage(
                    "FunctionName", "RunSplunkSearch",
                    "FunctionStep", "logSearchErrorMessageList",
                    "Status", "Success",
                    "FunctionMessage", "Had null or no messages"));
            return;
        }
        LOGGER.error(LogHelper.GenerateLogMessage(
                "FunctionName", "RunSplunkSearch",
                "FunctionStep", "LogSearchErrorMessageList",
                "Status", "Failed",
                 "ErrorMessage", items));
    }

    /**
     * Flattens the job's "messages" record: each value that is an ArrayList is appended and other
     * value types are skipped. The result is empty when no lists are present.
     */
    public static List<String> getMessagesFromJob(Job job){
        Record record = (Record) job.get("messages");
        List<String> messages = new ArrayList<>();

        for (Object messagesList : record.values()) {
            if (messagesList instanceof ArrayList) {
                messages.addAll((ArrayList) messagesList);
            }
        }
        return messages;
    }


    /**
     * Runs a search, waiting for each job to finish, and reruns it while its messages match
     * jobErrorMsgPattern, up to numOfAttempts runs. The entry holds the last job and whether its
     * messages matched, so true means every attempt hit the pattern.
     */
    public static Map.Entry<Job, Boolean> createSearchJobWithRetries(Service splunkService, String searchName, String searchString, Map<String, String> args,
                                                                     int numOfAttempts, String jobErrorMsgPattern, int gapBetweenRetries)
            throws InterruptedException {
        // More than one attempt needs a pattern to decide when to retry, and fewer than one
        // attempt is rejected by the next check.
        if (numOfAttempts > 1 && jobErrorMsgPattern == null) {
            throw new IllegalArgumentException("if numOfAttempts > 1, jobErrorMsgPattern cannot be null as we need some condition to make retries");
        }
        if (numOfAttempts < 1) {
            throw new IllegalArgumentException("numOfAttempts must be 1 or more. if 1 we dont retry at all");
        }
        // A single attempt never sleeps. With no pattern the status is always false; otherwise it
        // reflects that one job's messages.
        if (numOfAttempts == 1) {
            if (jobErrorMsgPattern == null){
                LOGGER.info(LogHelper.GenerateLogMessage(
                        "FunctionName", "RunSplunkSearch",
                        "FunctionStep", "CreateSearchJobWithRetries",
                        "Status", "Started", "SearchName", searchName,
                        "FunctionMessage", "numOfAttempts=1 and jobErrorMsgPattern=null so we just create job for search "));
                return getJobWithStatusObject(SplunkServiceUtils.createSearchJob(splunkService, searchString, args), false);
            } else{
                LOGGER.info(LogHelper.GenerateLogMessage(
                        "FunctionName", "RunSplunkSearch",
                        "FunctionStep", "CreateSearchJobWithRetries",
                        "Status", "Started", "SearchName", searchName,
                        "FunctionMessage", "numOfAttempts=1 and jobErrorMsgPattern not null so we just create job for search "));
                Job job = SplunkServiceUtils.createSearchJob(splunkService, searchString, args);
                boolean didJobHaveErrors = SplunkServiceUtils.didJobMessagesHaveMatchingPattern(job, jobErrorMsgPattern);
                return getJobWithStatusObject(job, didJobHaveErrors);
            }
        }

        Job job = null;
        int maxAttempts = numOfAttempts;
        int numOfAttemptsLeft = numOfAttempts;
        boolean didJobHaveErrors = false;

        // With 3 attempts where only the second job is clean: run 1 leaves 2 attempts, logs
        // RetryCount 1 and sleeps. Run 2 leaves 1, logs RetryCount 2 and breaks, returning that
        // job with false.
        while (numOfAttemptsLeft > 0) {
            job = SplunkServiceUtils.createSearchJob(splunkService, searchString, args);
            didJobHaveErrors = SplunkServiceUtils.didJobMessagesHaveMatchingPattern(job, jobErrorMsgPattern);
            numOfAttemptsLeft--;
            // Counts the runs done so far, including this one, so the logged RetryCount is 1 for
            // the first attempt.
            int numOfCompletedRetries = maxAttempts - numOfAttemptsLeft;
            if (didJobHaveErrors == false){
                LOGGER.info(LogHelper.GenerateLogMessage(
                        "FunctionName", "RunSplunkSearch",
                        "FunctionStep", "CreateSearchJobWithRetries",
                        "Status", "Success",
                        "RetryCount", numOfCompletedRetries,
                        "JobSID", job != null ? job.getSid() : null,
                        "SearchName", searchName,
                        "FunctionMessage", "Job completed without errors."));
                break;
            }


            LOGGER.warn(LogHelper.GenerateLogMessage(
                    "FunctionName", "RunSplunkSearch",
                    "FunctionStep", "CreateSearchJobWithRetries",
                    "Status", "Failed",
                    "RetryCount", numOfCompletedRetries,
                    "JobSID", job != null ? job.getSid() : null,
                    "SearchName", searchName,
                    "FunctionMessage", "Job completed with errors."));

            // Sleeps gapBetweenRetries milliseconds after each failed run, including the last one
            // before the loop ends. An interrupt here propagates out of the method.
            Thread.sleep(gapBetweenRetries);

        }
        return getJobWithStatusObject(job, didJobHaveErrors);
    }

    /**
     * Creates the job and blocks until it reports done, so callers get either a finished job or
     * null.
     */
    public static Job createSearchJob(Service splunkService, String searchString, Map<String, String> args) {
        Job job = splunkService.getJobs().create(searchString, args);
        LOGGER.info(LogHelper.GenerateLogMessage(
                "FunctionName", "RunSplunkSearch",
                "FunctionStep", "RunSplunkSearchJob",
                "Status", "Created",
                "JobSID", (job != null ? job.getSid() : null)));
        if(job != null) SplunkServiceUtils.waitForJobToComplete(job);
        return job;
    }

    /**
     * Polls isDone every 1000 ms with no time limit and returns only once the job reports done.
     */
    public static void  waitForJobToComplete(Job job){
        long jobCheckInterval = 1000;
        boolean interrupted = false;
        // Wait for the job to finish
        while (!job.isDone()) {
            try {
                LOGGER.info(LogHelper.GenerateLogMessage(
                        "FunctionName", "RunSplunkSearch",
                        "FunctionStep", "WaitForJobToComplete",
                        "Status", "Waiting",
                        "WaitInterval",jobCheckInterval, "JobSID", job.getSid()));
                Thread.sleep(jobCheckInterval);
            } catch (InterruptedException e) {
                LOGGER.error(LogHelper.GenerateLogMessage(
                        "FunctionName", "RunSplunkSearch",
                        "FunctionStep", "WaitForJobToComplete",
                        "Status", "Failed",
                        "JobSID", job.getSid(),
                        "ErrorMessage", "JobInterrupted: " + e.getMessage()));
                // Remembers the interrupt and restores the flag for callers once the job is done.
                // The loop does not exit and keeps polling until the job is done.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pairs the job with its status flag so the retry method can return both in one value.
     */
    private static Map.Entry<Job, Boolean> getJobWithStatusObject(Job job, Boolean status){
        return new AbstractMap.SimpleEntry<>(job, status);
    }

}
