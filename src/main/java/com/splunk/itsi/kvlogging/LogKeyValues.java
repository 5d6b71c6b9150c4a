/*
 * Holds the string constants used as keys and values in key=value log lines, grouped into nested
 * classes that contain only constants. A group with a KEY field names one key, and its optional
 * Values class lists fixed values for that key. Groups without KEY, such as LogIds,
 * RulesEngineFlags and RulesEngineTags, hold several key names directly. When these strings go
 * through LogHelper.GenerateLogMessage, each key is written before '=' and its value after it. Any
 * key whose lowercase form ends in "message" or "text" has its value wrapped in double quotes.
 */
package com.splunk.itsi.kvlogging;

/**
 * Declared abstract with no members of its own, so it cannot be instantiated directly and acts
 * only as a namespace for the nested classes.
 */
public abstract class LogKeyValues {
    /**
     * GenerateLogMessage(RulesEngineTask.KEY, Values.RULESENGINE_JOB) yields
     * RulesEngineTask=RulesEngineJob, unquoted because the key ends in neither "message" nor
     * "text".
     */
    public static class RulesEngineTask {
        public static final String KEY = "RulesEngineTask";
        public static class Values {
            public static final String RULESENGINE_JOB = "RulesEngineJob";
            public static final String REALTIME_SEARCH = "RealTimeSearch";
            public static final String RESTORE_GROUP_STATE = "RestoreGroupState";
            /**
             * Same string as FunctionName.Values.EVENT_BACKFILL, so a search for "EventBackfill"
             * alone matches lines under both keys; filter on the key as well.
             */
            public static final String EVENT_BACKFILL = "EventBackfill";
            public static final String GRACEFUL_SHUTDOWN = "GracefulShutdown";
            public static final String CHECK_MIGRATION_IS_COMPLETED = "CheckMigrationIsCompleted";
            public static final String CHECK_CLUSTER_STATUS = "CheckClusterStatus";
        }
    }

    /**
     * A different key from RulesEngineTask, so a filter on one never matches lines tagged only
     * with the other.
     */
    public static class CorrelationEngineTask {
        public static final String KEY = "CorrelationEngineTask";
        public static class Values {
            public static final String CORRELATION_ENGINE_SEARCH = "CorrelationEngineSearch";
        }
    }

    /**
     * FunctionStep, FunctionResult and FunctionMessage below have no Values class, so their values
     * come entirely from the caller.
     */
    public static class FunctionName {
        public static final String KEY = "FunctionName";
        public static class Values {
            public static final String EVENT_BACKFILL = "EventBackfill";
            public static final String RUN_SPLUNK_SEARCH = "RunSplunkSearch";
            /**
             * Starts lowercase, unlike its siblings; the string is written to the log exactly as
             * is, so searches must use this case.
             */
            public static final String REFRESH_SUB_GROUPS = "refreshSubGroups";
        }
    }

    public static class FunctionStep {
        public static final String KEY = "FunctionStep";
    }

    public static class FunctionResult {
        public static final String KEY = "FunctionResult";
    }

    /**
     * Its lowercase form ends in "message", so GenerateLogMessage quotes the value, e.g.
     * FunctionMessage="queue full".
     */
    public static class FunctionMessage {
        public static final String KEY = "FunctionMessage";
    }

    /**
     * "errormessage" ends in "message", so the value is quoted, e.g. ErrorMessage="timeout,
     * retrying", which keeps the comma inside the quotes.
     */
    public static class ErrorMessage {
        public static final String KEY = "ErrorMessage";
    }

    /**
     * Quoted for the same reason as ErrorMessage, since "customerrormessage" ends in "message".
     */
    public static class CustomErrorMessage {
        public static final String KEY = "CustomErrorMessage";
    }

    /**
     * Ends in neither "message" nor "text", so a stack trace passed as its value is appended bare,
     * commas and line breaks included.
     */
    public static class StackTrace {
        public static final String KEY = "StackTrace";
    }

    /**
     * GenerateLogMessage(FunctionName.KEY, FunctionName.Values.RUN_SPLUNK_SEARCH, Status.KEY,
     * Status.Values.STARTED) gives FunctionName=RunSplunkSearch, Status=Started; the ", " comes
     * from the second pair, which is not the first.
     */
    public static class Status {
        public static final String KEY = "Status";
        public static class Values {
            public static final String STARTING = "Starting";
            public static final String INITIALIZING = "Initializing";
            public static final String INVALID = "Invalid";
            /**
             * The logged text differs from the constant name: NULL writes FoundNull, and EMPTY,
             * DEFAULT, NULLORZERO and ZERO likewise gain a Found prefix, so search for the string
             * values, not the names.
             */
            public static final String NULL = "FoundNull";
            public static final String EMPTY = "FoundEmpty";
            public static final String DEFAULT = "FoundDefault";
            public static final String NULLORZERO = "FoundNullOrZero";
            public static final String ZERO = "FoundZero";
            public static final String INITIALIZED = "Initialized";
            public static final String CREATED = "Created";
            public static final String ADDED = "Added";
            public static final String STARTED = "Started";
            public static final String SKIPPED = "Skipped";
            public static final String DEFERRED = "Deferred";
            public static final String FAILED = "Failed";
            public static final String SUCCESS = "Success";
            public static final String STOPPED = "Stopped";
            public static final String STOPPING = "Stopping";
            public static final String COMPLETED = "Completed";
            public static final String SCHEDULED = "Scheduled";
            public static final String PASSED = "Passed";
            public static final String RUNNING = "Running";
            public static final String WAITING = "Waiting";
            public static final String VALIDATION_PASSED = "ValidationPassed";
            /**
             * These differ from EVENT_VALIDATION_PASSED and EVENT_VALIDATION_FAILED further down
             * only by the Event prefix, so match whole strings when searching.
             */
            public static final String VALIDATION_FAILED = "ValidationFailed";
            public static final String CACHED = "Cached";
            public static final String MATCHED = "Matched";
            public static final String NOT_MATCHED = "NotMatched";
            public static final String RESET = "Reset";
            public static final String EVENT_TIME_UPDATED = "EventTimeUpdated";
            public static final String DELETED = "Deleted";
            public static final String MAX_LIMIT_REACHED = "MaxLimitReached";
            public static final String ALERTED = "Alerted";
            public static final String DISABLED = "Disabled";
            public static final String ENABLED = "Enabled";
            public static final String SENT = "Sent";
            public static final String RECEIVED = "Received";
            public static final String ASK = "Ask";
            public static final String NOT_FOUND = "NotFound";
            public static final String REMOVED = "Removed";
            public static final String EXIST = "Exist";
            public static final String PROCESSING = "Processing";
            public static final String PROCESSED = "Processed";
            public static final String EXCEEDED_CHECK_LIMIT = "ExceededCheckLimit";
            /**
             * The values from here on carry Event, Action, Preview, Group, Dummy or Pekko
             * prefixes; being values rather than keys, they never trigger GenerateLogMessage's
             * quoting.
             */
            public static final String EVENT_RECEIVED = "EventReceived";
            public static final String EVENT_BACKFILLED = "EventBackfilled";
            public static final String EVENT_BACKFILLED_PERIODICALLY = "EventBackfilledPeriodically";
            public static final String EVENT_SEARCH = "EventSearch";
            public static final String EVENT_VALIDATION_PASSED = "EventValidationPassed";
            public static final String EVENT_VALIDATION_FAILED = "EventValidationFailed";
            public static final String EVENT_SKIPPED = "EventSkipped";
            public static final String EVENT_ROUTED = "EventRouted";
            public static final String EVENT_MACTHED_POLICY = "EventMatchedPolicy";
            public static final String EVENT_SEND_TO_EVENT_CORRELATOR = "EventSendToEventCorrelator";
            public static final String EVENT_ADDED_TO_GROUP = "EventAddedToGroup";
            public static final String EVENT_GROUPED_PUSHED_TO_HEC = "EventGroupedPushedToHEC";
            public static final String EVENT_ADDED_TO_HEC_BATCH = "EventAddedToHECBatch";
            public static final String EVENT_GROUPED_INDEXED = "EventGroupedIndexed";
            public static final String EVENT_ACTIONS_DISPATCHED = "EventActionsDispatched";
            public static final String EVENT_STATE_CHANGED = "EventStateChanged";
            public static final String ACTION_ADDED_TO_QUEUE = "ActionAddedToQueue";
            public static final String PREVIEW_EVENT_GROUPED_PUSHED_TO_ROUTER = "PreviewEventGroupedPushedToRouter";
            public static final String GROUP_CREATED = "GroupCreated";
            public static final String GROUP_CLOSED_BY_BREAK_EVENT = "GroupClosedByBreakEvent";
            public static final String MATCHED_BREAKING_CRITERIA = "MatchedBreakingCriteria";
            public static final String GROUP_CLOSED_BY_ACTION = "GroupClosedByAction";
            public static final String GROUP_CLOSED = "GroupClosed";
            public static final String GROUP_STATE_CHANGED = "GroupStateChanged";
            public static final String GROUP_ADDED_TO_KVSTORE_UPDATE_LIST = "GroupAddedToKVStoreUpdateList";
            public static final String GROUP_PUSHED_TO_KVSTORE = "GroupPushedToKVStore";
            public static final String GROUP_RESET = "GroupReset";
            public static final String DUMMY_EVENT_SENT = "DummyEventSent";
            public static final String PEKKO_MESSAGE_MATCHING = "PekkoMessageMatching";

            /**
             * Ends in "Message" but is a value, not a key, so it is written unquoted; only the
             * key's ending decides quoting.
             */
            public static final String PEKKO_MESSAGE = "PekkoMessage";
        }
    }

    /**
     * A separate key from Status with no Values class, so the group's status text comes from the
     * caller.
     */
    public static class GroupStatus {
        public static final String KEY = "GroupStatus";
    }

    /**
     * The key reMode and the four values are the same strings
     * LogHelper.getRulesEngineThreadContextLogName writes. For example, id r1 with isPreview false
     * and isModInput true gives itsi_re(reId=r1,reMode=Adhoc). Changing one side alone makes the
     * thread-context name and these constants disagree.
     */
    public static class RulesEngineMode {
        public static final String KEY = "reMode";
        public static class Values {
            public static final String PREVIEW = "Preview";
            public static final String REAL_TIME = "RealTime";
            /**
             * Adhoc and Queue use mixed-case constant names, unlike PREVIEW and REAL_TIME, but
             * their values still match LogHelper's literals exactly.
             */
            public static final String Adhoc = "Adhoc";
            public static final String Queue = "Queue";
        }
    }

    /**
     * No KEY: each constant is itself a key for an identifier. RULES_ENGINE_ID matches the reId
     * field that LogHelper puts in the thread-context name.
     */
    public static class LogIds {
        public static final String RULES_ENGINE_ID = "reId";
        public static final String ACTOR_INSTANCE_ID = "aiId";
        public static final String ENTITY_ID = "EntityId";
        public static final String PARENT_ENTITY_ID = "ParentEntityId";
        /**
         * msgId ends in neither quoting suffix, so message ids are written unquoted;
         * REQUEST_MESSAGE_ID and PULSE_MESSAGE_ID end in "Id" and are also unquoted.
         */
        public static final String MESSAGE_ID = "msgId";
        public static final String REQUEST_MESSAGE_ID = "RequestMsgId";
        public static final String POLICY_ID = "PolicyId";
        public static final String POLICY_TITLE = "PolicyTitle";
        public static final String GROUP_ID = "GroupId";
        public static final String TEMPLATE_ID = "TemplateId";
        public static final String EVENT_ID = "EventId";
        /**
         * EventTitle and EventDescription end in neither suffix, so free text given for them is
         * appended without quotes.
         */
        public static final String EVENT_TITLE = "EventTitle";
        public static final String EVENT_DESCRIPTION = "EventDescription";
        public static final String EVENT_ID_OR_DUMMY_FLAG = "EventIdOrDummyFlag";
        public static final String TICKET_ID = "TicketId";
        public static final String JOB_SID = "JobSID";
        public static final String PULSE_MESSAGE_ID = "PulseMessageId";
        /**
         * The action keys and the three after them start lowercase, while most keys here start
         * uppercase; they are logged exactly as written.
         */
        public static final String ACTION_ID = "actionId";
        public static final String ACTION_NAME = "actionName";
        public static final String INTERNAL_ACTION_NAME = "actionInternalName";
        public static final String OBJECT_TYPE = "objectType";
        public static final String EVENT_NUMBER = "eventNumber";
        public static final String SPLIT_BY_HASH = "splitByHash";
    }

    /**
     * Key names for individual fields; SEVERITY is the same string as Commons.Values.SEVERITY, so
     * a search on Severity= finds lines built from either.
     */
    public static class Fields {
        public static final String SEVERITY = "Severity";
        public static final String ASSIGNEE = "Assignee";
        public static final String EARLIESTTIME = "EarliestTime";
        /**
         * latestTime starts lowercase while EarliestTime starts uppercase; a search pairing the
         * two must use each exact spelling.
         */
        public static final String LATESTTIME = "latestTime";
        public static final String EVENTTIME = "eventTime";

    }

    /**
     * No Values class; any value passed, number or text, goes through StringBuilder.append and
     * stays unquoted, because the key has no quoting suffix.
     */
    public static class RetryCount {
        public static final String KEY = "RetryCount";
    }

    /**
     * The key is SearchQueryText, not the class name, and it ends in "text", so GenerateLogMessage
     * quotes the query, e.g. SearchQueryText="search foo bar".
     */
    public static class SearchQuery {
        public static final String KEY = "SearchQueryText";
    }

    /**
     * Unlike SearchQueryText, SearchName has no quoting suffix, so a name containing spaces or
     * commas is written bare.
     */
    public static class SearchName {
        public static final String KEY = "SearchName";
    }

    public static class FeatureName {
        public static final String KEY = "FeatureName";
    }

    public static class KVCollectionName {
        public static final String KEY = "KVCollectionName";
    }

    public static class CounterName {
        public static final String KEY = "CounterName";
    }

    public static class ToActor {
        public static final String KEY = "ToActor";
    }

    public static class FromActor {
        public static final String KEY = "FromActor";
    }

    /**
     * The key is the short ActorMsg, which does not end in "message", so, unlike FunctionMessage,
     * its value is written without quotes.
     */
    public static class ActorMessage {
        public static final String KEY = "ActorMsg";
    }

    public static class ScheduleFrequency {
        public static final String KEY = "ScheduleFrequency";
    }

    public static class SchedulerName {
        public static final String KEY = "SchedulerName";
    }

    /**
     * No KEY: each constant is a key in its own right, and the caller supplies its value.
     */
    public static class RulesEngineFlags {
        public static final String IS_PULSE_MESSAGE = "IsPulseMessage";
        public static final String IS_BACKFILLED_EVENT = "IsBackfilledEvent";
        public static final String IS_BREAKING_CRITERIA_MET = "IsBreakingCriteriaMet";
        public static final String IS_BREAKING_EVENT = "IsBreakingEvent";
        public static final String IS_TICKETING_EVENT = "IsTicketingEvent";
        public static final String IS_LAST_EVENT_IN_GROUP = "IsLastEventInGroup";
        public static final String IS_POLICY_INFO_CHANGED = "IsPolicyInfoChanged";
    }

    /**
     * These are keys too; POLICY_STRING ends in neither quoting suffix, so a policy string logged
     * under it is unquoted.
     */
    public static class RulesEngineTags {
        public static final String POLICY_STRING = "PolicyString";
        public static final String TICKET_SYSTEM = "TicketSystem";
        public static final String TICKET_SYSTEM_TYPE = "TicketSystemType";
        public static final String ACTION_EXECUTION_DELAY = "ActionExecutionDelay";
        /**
         * Two keys distinct from FeatureName.KEY, so lines using them are not found by a
         * FeatureName= filter.
         */
        public static final String FEATURE_TOGGLES_FEATURE_NAME = "FeatureTogglesFeatureName";
        public static final String FEATURE_TOGGLES_FEATURE_DISABLED = "FeatureTogglesFeatureDisabled";
    }

    /**
     * Like the count keys that follow, it has no Values class and no quoting suffix, so numbers
     * appear bare, e.g. EventCount=42.
     */
    public static class EventCount {
        public static final String KEY = "EventCount";
    }

    public static class PaginationPageSize {
        public static final String KEY = "PaginationPageSize";
    }

    public static class GroupCount {
        public static final String KEY = "GroupCount";
    }

    public static class ResultsCount {
        public static final String KEY = "ResultsCount";
    }

    public static class ProcessedCount {
        public static final String KEY = "ProcessedCount";
    }

    public static class SubGroup {
        public static final String KEY = "SubGroup";
    }

    /**
     * A key with its own Values; none of them equals a Status value, so an exact value match tells
     * which key a line used.
     */
    public static class SmartMode {
        public static final String KEY = "SmartMode";
        public static class Values {
            public static final String EVENTS_SENT_TO_EVENTDATAEXTRACTOR = "EventsSentToEventDataExtractor";
            public static final String EVENTS_METADAT_EXTRACTED = "EventsMetadataExtracted";
            public static final String EVENTS_SENT_TO_SERVICE_EVENTCORRELATOR = "EventsSentToServiceEventCorrelator";
            public static final String EVENTS_SENT_TO_ENTITY_EVENTCORRELATOR = "EventsSentToEntityEventCorrelator";
            public static final String EVENTS_SENT_TO_DEFAULR_EVENTCORRELATOR = "EventsSentToDefaultEventCorrelator";
            public static final String EVENTS_FOR_TICKETING_ACTIONS = "EventsForTicketingActions";
            public static final String EVENTS_FOR_BREAKING_GROUP = "EventsForBreakingGroup";
            public static final String EVENTS_SENT_TO_EVENTMATCHER = "EventsSentToEventMatcher";
            public static final String PROCESSED_WINNING_GROUPS_FOR_EVENTS = "ProcessedWinningGroupsForEvents";
            public static final String EVENTS_SENT_TO_HEC = "EventsSentToHEC";
            public static final String DEFAULT_FACTOR_VALUE = "DefaultFactorValue";
            public static final String NON_DEFAULT_FACTOR_VALUE = "NonDefaultFactorValue";
            public static final String NUMBER_OF_SEEDS = "NumberOfSeeds";
        }
    }

    /**
     * Has only a Values class and no KEY, so this file pairs these strings with no particular key.
     */
    public static class Commons {
        public static class Values {
            public static final String NAME = "Name";
            public static final String VALUE = "Value";
            /**
             * Same string as Fields.SEVERITY, so both produce identical text in a log line.
             */
            public static final String SEVERITY = "Severity";
            public static final String STATUS_CODE = "StatusCode";
            public static final String CONTENT = "Content";
            public static final String OR = "Or";
            public static final String WITH = "With";
            public static final String PER = "Per";
            public static final String ID = "Id";
            public static final String PROBLEMATIC_FIELD_NAME = "ProblematicFieldName";
            public static final String PROBLEMATIC_FIELD_VALUE = "ProblematicFieldValue";
            public static final String ITEM = "Item";
            public static final String GROUP = "Group";
            public static final String SIZE = "Size";
            /**
             * These three differ from SIZE only by their prefixes, so match whole strings to tell
             * them apart.
             */
            public static final String OLD_SUBGROUP_SIZE = "OldSubGroupSize";
            public static final String CURRENT_SUBGROUP_SIZE = "CurrentSubGroupSize";
            public static final String CURRENT_ALL_ACTIVE_GROUP_SIZE = "CurrentAllActiveGroupSize";
        }
    }

}
