/*
 * Bridges a NATS JetStream queue into the Pekko rules-engine pipeline. The actor is built through
 * props, checks its router and splunkd service, and reads queue, TLS, auth and retry settings once
 * at construction. On an EventProcessingRequestMessage it resolves credentials and server URLs
 * (the configured list, or cluster peers when discovery is on), connects, optionally with a
 * client-certificate SSLContext, and subscribes a durable queue-group consumer. Each queue message
 * is parsed into a string map on the NATS dispatcher thread and forwarded to eventRouter as an
 * EventMessage, while the handling call blocks the actor's thread and reconnects after failures.
 */
package com.splunk.itsi.rule.engine.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;
import com.splunk.itsi.event.management.sdk.SplunkServiceUtils;
import com.splunk.itsi.kvlogging.LogHelper;
import com.splunk.itsi.message.Event;
import com.splunk.itsi.objects.PeerInfo;
import com.splunk.itsi.rule.engine.message.EventMessage;
import com.splunk.itsi.rule.engine.message.EventProcessingRequestMessage;
import com.splunk.itsi.rule.engine.message.EventProcessingResponseMessage;
import com.splunk.itsi.rule.engine.types.MessageStatus;
import com.splunk.itsi.search.chunk.RulesEngineSearch;
import com.splunk.itsi.utils.CommonUtils;
import com.splunk.itsi.utils.PropertyLoader;

import io.nats.client.Connection;
import io.nats.client.ConnectionListener;
import io.nats.client.ErrorListener;
import io.nats.client.JetStream;
import io.nats.client.Nats;
import io.nats.client.Options;
import io.nats.client.PushSubscribeOptions;
import io.nats.client.api.ConsumerConfiguration;
import io.nats.client.api.DeliverPolicy;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.apache.pekko.japi.Creator;

/**
 * Pekko actor whose request handler does not return while subscribed unless its thread is
 * interrupted, so one instance serves one subscription at a time.
 */
public class EventQueueProcessingActor extends AbstractActor {
  private static final Logger LOGGER = LogManager.getLogger(EventQueueProcessingActor.class.getName());

  /**
   * Random id from LogHelper.generateRandomId(4), logged as aiId so log lines from different
   * instances can be told apart.
   */
  private final String actorInstanceId;
  private final ActorRef eventRouter;
  private final String queueServerUrl;
  private final String queueSubject;
  private final String queueDurableConsumerName;
  private final String threadContextComponentName;
  /**
   * Must supply splunkduri, session_key, username and app, which are used to build splunkdService.
   */
  private final Map<String, String> metaData;
  private Service splunkdService;

  private StringBuilder logMessageBuilder;
  private boolean isTlsEnabled;
  private boolean isAuthEnabled;
  /**
   * Retry settings read from properties; delay is in milliseconds and goes to Thread.sleep between
   * connection attempts.
   */
  private long maxRetries;
  private long delay;
  private boolean autoDiscoverNodes;
  /**
   * Only the five-dash PKCS#8 "PRIVATE KEY" header and footer built from these texts are stripped,
   * so a key file with other PEM markers keeps them and fails Base64 decoding.
   */
  private final String startKeyText = "BEGIN PRIVATE KEY";
  private final String endKeyText = "END PRIVATE KEY";

  /**
   * Runs during Pekko actor creation, so any exception thrown here fails creation of the actor.
   */
  private EventQueueProcessingActor(Map<String, String> metaData, boolean runOnNoah, ActorRef eventRouter) throws Exception {
    actorInstanceId = LogHelper.generateRandomId(4);
    logMessageBuilder = new StringBuilder();
    this.threadContextComponentName = LogHelper.getRulesEngineThreadContextLogName(RulesEngineSearch.rulesEngineInstanceId, RulesEngineSearch.isPreview, RulesEngineSearch.isModInput, RulesEngineSearch.isQueueMode);
    // ThreadContext is thread-local, so the component tag is set here and again in createReceive,
    // the handler and the NATS callback, each of which may run on a different thread.
    ThreadContext.put("component", threadContextComponentName);
    // Comma-separated list, split into server URLs at connect time and also used as the fallback
    // when peer discovery fails.
    queueServerUrl = PropertyLoader.getProperty("itsi_tracked_alerts_queue_server_url", "nats://localhost:4222"); // NOSONAR
    queueSubject = PropertyLoader.getProperty("itsi_tracked_alerts_queue_subject", "itsi_tracked_alerts"); // NOSONAR
    queueDurableConsumerName = PropertyLoader.getProperty("itsi_tracked_alerts_queue_durable_consumer_name", "itsi_rules_engine"); // NOSONAR


    // Checked before any splunkd call, so a missing router fails fast with
    // IllegalArgumentException.
    if (eventRouter == null) {
      LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "EventQueueProcessingActor", "Status", "Failed", "ErrorMessage", "EventRouter instance required to initialize EventProcessingActor"));
      throw new IllegalArgumentException("Failed to initialize EventQueueProcessingActor because of invalid eventRouter.");
    }

    this.eventRouter = eventRouter;
    this.metaData = metaData;

    splunkdService = SplunkServiceUtils.getService(this.metaData.get("splunkduri"), this.metaData.get("session_key"), this.metaData.get("username"), this.metaData.get("app"));

    if (splunkdService == null) {
      LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", "EventQueueProcessingActorInitialization", "Status", "Failed", "ErrorMessage", "SplunkdService is required to initialize EventQueueProcessingActor"));
      throw new IllegalArgumentException("Failed to initialize actor because of invalid SplunkdService.");
    }

    boolean natsRequireTlsClientCertCloud = PropertyLoader.getProperty("nats_require_tls_client_cert_cloud", true);
    boolean natsRequireTlsClientCertOnPrem = PropertyLoader.getProperty("nats_require_tls_client_cert_on_prem", false);
    // Cloud detection queries /services/server/info through the service just built.
    boolean isCloudStack = CommonUtils.isCloud(splunkdService, "/services/server/info");
    // Enable TLS
    this.isTlsEnabled = (isCloudStack && natsRequireTlsClientCertCloud) || (!isCloudStack && natsRequireTlsClientCertOnPrem);
    LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "EventQueueProcessingActorInitialization", "Is TLS Enabled", isTlsEnabled, "nats_require_tls_client_cert_cloud", natsRequireTlsClientCertCloud,"nats_require_tls_client_cert_on_prem", natsRequireTlsClientCertOnPrem, "Is cloud", isCloudStack));

    this.isAuthEnabled = PropertyLoader.getProperty("nats_require_auth", false);
    // Defaults of 50 retries and 5000 ms give at most 51 attempts about five seconds apart.
    this.maxRetries = PropertyLoader.getProperty("max_retries",50);
    this.delay = PropertyLoader.getProperty("delay",5000);
    this.autoDiscoverNodes = PropertyLoader.getProperty("nats_auto_discover_nodes",true);
  }

  public static Props props(Map<String, String> metaData, boolean runOnNoah, final ActorRef eventRouter) {
    // The anonymous Creator captures the arguments so Pekko can construct the actor itself;
    // constructor exceptions surface as actor creation failures.
    return Props.create(EventQueueProcessingActor.class, new Creator<EventQueueProcessingActor>() { // NOSONAR

      private static final long serialVersionUID = 1L; // NOSONAR

      @Override
      public EventQueueProcessingActor create() throws Exception {
        return new EventQueueProcessingActor(metaData, runOnNoah, eventRouter);
      }
    });
  }

  public String getActorInstanceId() {
    return actorInstanceId;
  }

  public AbstractActor.Receive createReceive() {
    ThreadContext.put("component", threadContextComponentName);
    return receiveBuilder().match(EventProcessingRequestMessage.class, message -> {
      LOGGER.info(LogHelper.GenerateLogMessage(logMessageBuilder, "aiId", actorInstanceId, "ActorMsg", message, "Status", "Received")); // NOSONAR S2629
      handleEventProcessingRequestMessage(message);
    }
    ).matchAny(message -> {
      // Anything other than a request message is passed to unhandled, which publishes it to
      // Pekko's event stream, and is logged as skipped.
      unhandled(message);
      LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "ActorMsg", message, "Status", "Skipped", "ErrorMessage", "Invalid message."));
    }
    ).build();
  }

  /**
   * Builds the connection options once, then loops over attempts; a successful attempt stays
   * inside Thread.join, so later messages to this actor queue up behind it.
   */
  private void handleEventProcessingRequestMessage(EventProcessingRequestMessage message) throws IOException, InterruptedException {
    ThreadContext.put("component", threadContextComponentName);
    EventProcessingResponseMessage eventProcessingResponseMsg = new EventProcessingResponseMessage(message.getMessageId(), MessageStatus.PROCESSING);
    LOGGER.info("Started consuming from nats jetstream queue: " + eventProcessingResponseMsg);
    String functionName = "handleEventProcessingRequestMessage";
    // One mapper per request, shared by every callback of the resulting subscription.
    ObjectMapper objectMapper = new ObjectMapper();
    // ---- Nats Queue Connection ----

    // Retrieve NATS queue admin credentials from storage/passwords endpoint
    Map<String, String> credentialsMap = null;
    if(isAuthEnabled){
        // Credentials are fetched only when nats_require_auth is true; otherwise user and password
        // remain empty strings.
        credentialsMap = CommonUtils.getStoragePasswordCredentials(splunkdService, "/services/storage/passwords/nats-admin");
    }
    String userName = "" ; //NOSONAR
    String password = "" ; //NOSONAR
    if (credentialsMap != null && !credentialsMap.isEmpty()) {
      String clearPassword =  credentialsMap.get("clearPassword");
      // The stored clear password is split at the first ':' into user and password, e.g. "u:p"
      // gives user "u" and password "p".
      String[] credentials = clearPassword.split(":", 2);
      userName = credentials[0];
      password = credentials.length > 1 ? credentials[1] : "";
    }
    String[]servers =queueServerUrl.split(",");

    if(autoDiscoverNodes){
      // Discovered peers replace the configured URL list only when the cluster status returns at
      // least one peer.
      Map<String, PeerInfo> peersMap = CommonUtils.getPeers(splunkdService, "/services/shcluster/status");
      if(!peersMap.isEmpty()){
        servers = getServersInfo(peersMap);
      }
    }
    // Create Options for nats connection using server info and credentials
    Options.Builder optionsBuilder = new Options.Builder()
            .servers(servers)
            .userInfo(userName, password)
            .connectionListener(new ConnectionListener() {
              @Override
              public void connectionEvent(Connection conn, Events type) {
                  // Do nothing
              }
            })
            .errorListener(new ErrorListener() { });

    // The test reads count before incrementing, so values 0 through maxRetries pass: maxRetries 50
    // gives 51 attempts.
    int count = 0;

    while (count++ <= maxRetries) {
      Connection natsConnection = null;
      try {
        // SSL connection
        LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", functionName, "Is TLS Enabled", isTlsEnabled));
        // The SSLContext is rebuilt from the certificate files on every attempt, and a null result
        // is turned into an exception so it takes the same log-and-retry path as a connection
        // failure.
        if(isTlsEnabled){
          SSLContext sslContext = createSSLContext(eventProcessingResponseMsg, message);
          if (sslContext == null) {
            throw new Exception("Could not create SSL context");
          }
          optionsBuilder.sslContext(sslContext);
        }
        natsConnection = Nats.connect(optionsBuilder.build());

        JetStream jetStream = natsConnection.jetStream();
        // Durable name and deliver group are the same, so subscribers using this name share one
        // durable consumer and each message goes to one member of the group; DeliverPolicy.All
        // starts a newly created consumer at the first message in the stream.
        PushSubscribeOptions subscribeOptions = ConsumerConfiguration.builder()
                .durable(queueDurableConsumerName)
                .deliverGroup(queueDurableConsumerName)
                .deliverPolicy(DeliverPolicy.All)
                .buildPushSubscribeOptions();

        // Subscribe to the queue with the built options
        jetStream.subscribe(queueSubject, queueDurableConsumerName, natsConnection.createDispatcher(), (natsMessage) -> { // NOSONAR
          ThreadContext.put("component", threadContextComponentName);
          try {
            // ---- Processing Event data received from NATS queue begins ----
            Map<String, String> mutableEvent = objectMapper.readValue(new String(natsMessage.getData(), StandardCharsets.UTF_8), new TypeReference<Map<String, String>>() {
            });
            EventMessage eventMessage = new EventMessage(new Event(mutableEvent), false);
            LOGGER.info(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", functionName, "Status", "EventReceived", "EventId", eventMessage.getEventId()));
            // Sent with no sender because no reply is expected back on this path.
            eventRouter.tell(eventMessage, ActorRef.noSender());
            // ---- Processing Event data received from NATS queue completed ----
          } catch (JsonProcessingException e) {
            // Parse failures are logged and swallowed, so one bad message does not end the
            // subscription.
            LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", functionName,
                    "Status", "Failed", "msgId", message.getMessageId(), "ErrorMessage", Throwables.getStackTraceAsString(e)));
          }
        }, true, subscribeOptions);
        // Joining the current thread waits forever; only an interrupt ends it, and the resulting
        // InterruptedException reaches the catch below, which logs it and starts another attempt
        // after the delay.
        Thread.currentThread().join();  // Keep the thread running

      } catch (Exception e) {
        LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", functionName,
                "Status", "Failed", "msgId", message.getMessageId(), "ErrorMessage", e.getMessage(), "StackTrace", Throwables.getStackTraceAsString(e)));
        // Only the local response object is marked failed; the loop then continues while attempts
        // remain.
        eventProcessingResponseMsg.setMessageStatus(MessageStatus.PROCESS_FAILED);
        if (natsConnection != null) {
          natsConnection.close();
        }
        Thread.sleep(delay); // wait before retrying
      }
    }
  }

  /**
   * creates SSLContext for secured connection
   * @param eventProcessingResponseMsg response message marked as failed on error
   * @param message request message used for logging
   * @return the SSLContext, or null if it could not be created
   */
  private SSLContext createSSLContext(EventProcessingResponseMessage eventProcessingResponseMsg,EventProcessingRequestMessage message) {
    String functionName = "createSSLContext";
    try {
      // The certificate directory comes from the JVM system property propertyNatsCertDir; without
      // it no context can be built and null is returned.
      String natsCertDir = System.getProperty("propertyNatsCertDir");
      if (natsCertDir == null) {
        LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", functionName, "Status", "Failed", "msgId", message.getMessageId(), "ErrorMessage", "Nats certificate directory is not found"));
        return null;
      }
      // The three file names are configurable and resolved relative to the certificate directory.
      String pemFilePath = natsCertDir + "/" + PropertyLoader.getProperty("nats_client_cert_file", "client-cert.pem"); //NOSONAR
      String keyFilePath = natsCertDir + "/" + PropertyLoader.getProperty("nats_client_cert_key_file", "client-key.pem"); //NOSONAR
      String caCertFilePath = natsCertDir + "/" + PropertyLoader.getProperty("nats_ca_cert_file", "ca-cert.pem"); //NOSONAR

      byte[] keyBytes = Files.readAllBytes(Paths.get(keyFilePath));

      String privateKeyContent = new String(keyBytes);

      // Remove PEM key header and footer and newlines
      privateKeyContent = privateKeyContent.replaceAll("[\\r\\n]", "")
              .replace("-----" + startKeyText + "-----", "")
              .replace("-----" + endKeyText + "-----", "");

      // Decode the Base64-encoded key
      byte[] privateKeyDecoded = Base64.getDecoder().decode(privateKeyContent);

      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

      X509Certificate certificate;
      try (FileInputStream certStream = new FileInputStream(pemFilePath)) {
        certificate = (X509Certificate) certificateFactory.generateCertificate(certStream);
      }

      X509Certificate caCertificate;
      try (FileInputStream caCertStream = new FileInputStream(caCertFilePath)) {
        caCertificate = (X509Certificate) certificateFactory.generateCertificate(caCertStream);
      }

      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // The trust store is created in memory and holds only the configured CA certificate, so the
      // server's certificate must chain to that CA.
      KeyStore cakeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      cakeyStore.load(null);
      cakeyStore.setCertificateEntry("nats-ca-cert", caCertificate);
      trustManagerFactory.init(cakeyStore);

      // The key is parsed as RSA, so a key file for another algorithm fails here and lands in the
      // catch.
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyDecoded);
      PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(null);

      // Set certificate and key in keyStore
      keyStore.setCertificateEntry("cert-alias", certificate);
      // The key entry and the KeyManagerFactory both use an empty password; the two must match for
      // the key manager to recover the key.
      keyStore.setKeyEntry("key-alias", privateKey, new char[0], new Certificate[]{certificate});

      keyManagerFactory.init(keyStore, new char[0]);

      // Set up SSLContext
      SSLContext sslContext = SSLContext.getInstance(SSLSecurityProtocol.TLSv1_2.toString());
      // Passing null for the SecureRandom makes SSLContext use its default source.
      sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
      return sslContext;
      
    } catch (Exception e){
      LOGGER.error(LogHelper.GenerateLogMessage("aiId", actorInstanceId, "FunctionName", functionName, "Status", "Failed", "msgId", message.getMessageId(), "ErrorMessage", Throwables.getStackTraceAsString(e)));
      // Every failure here also marks the response failed before returning null.
      eventProcessingResponseMsg.setMessageStatus(MessageStatus.PROCESS_FAILED);
    }
    return null;
  }

  private String[] getServersInfo(Map<String, PeerInfo> peerInfoMap) {
    try {
      String[]serverUrls = new String[peerInfoMap.keySet().size()];
      int counter = 0;
      for (Iterator<String> guidItr = peerInfoMap.keySet().iterator(); guidItr.hasNext(); ) {
        String guid = guidItr.next();
        PeerInfo peerdata = peerInfoMap.get(guid);
        // These URIs are parsed outside the inner try, so a syntax error or null URI string drops
        // to the outer catch and discards all discovered peers.
        URI managementuri = new URI(peerdata.getMgmtUri());
        URI managementurialias = new URI(peerdata.getMgmtUriAlias());

        try {
          String hostdetailsuri = managementuri.getHost();
          String hostdetailsurialias = managementurialias.getHost();

          // A URI without a host yields null, which makes isValidIp throw NullPointerException;
          // the inner catch turns that into the label fallback.
          if (isValidIp(hostdetailsuri)) {
            // The port is fixed at 4222 regardless of the port in the configured server URL.
            String url = "nats://" + hostdetailsuri + ":4222";
            serverUrls[counter] = url;
          } else if (isValidIp(hostdetailsurialias)) {
            String url = "nats://" + hostdetailsurialias + ":4222";
            serverUrls[counter] = url;
          } else {
            String hostname = peerdata.getLabel();
            String url = "nats://" + hostname + ":4222";
            serverUrls[counter] = url;
          }
        } catch (Exception e) {
          String hostname = peerdata.getLabel();
          String url = "nats://" + hostname + ":4222";
          serverUrls[counter] = url;
        }

        counter++;
      }
      LOGGER.info(LogHelper.GenerateLogMessage("FunctionName", "getServersInfo", "aiId", actorInstanceId, "ActorMsg", Arrays.toString(serverUrls)));
      return serverUrls;
    } catch (Exception e) {
      // Falls back to the configured comma-separated server list.
      String[]serverUrls =queueServerUrl.split(",");
      return serverUrls;
    }
  }

  public static boolean isValidIp(String ipAddress) {
    try {
      InetAddress inetAddress = InetAddress.getByName(ipAddress);
      return ipAddress.equals(inetAddress.getHostAddress());
    } catch (UnknownHostException e) {
      return false;
    }
  }

}
