/*
 * Collects audit records for Mule messages from component, endpoint and message-processor
 * notifications. It keeps them in a bounded window keyed by each message's unique id.
 * onNotification maps each notification to a Type and passes it to handleMessage, which converts
 * the message through the transformer and appends the record to that id's AuditMessageHolder.
 * getAuditMessages(long) later reads the window to build summaries, together with the flow status
 * from auditService. The window limits only how many distinct ids are tracked; purgeAuditMessages
 * empties it and increaseBuffer raises the limit.
 */
package com.garletia.mmc.agent.audit;

import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractors;
import com.garletia.mmc.agent.service.impl.AuditServiceImpl;
import com.garletia.mmc.agent.v3.dto.AuditMessage;
import com.garletia.mmc.agent.v3.dto.AuditMessage.ComponentType;
import com.garletia.mmc.agent.v3.dto.AuditMessage.EndpointType;
import com.garletia.mmc.agent.v3.dto.AuditMessage.MessageProcessorType;
import com.garletia.mmc.agent.v3.dto.AuditMessage.Phase;
import com.garletia.mmc.agent.v3.dto.AuditMessage.Type;
import com.garletia.mmc.agent.v3.dto.AuditMessageHolder;
import com.garletia.mmc.agent.v3.dto.AuditMessageSummary;
import com.garletia.mmc.agent.v3.dto.AuditMessages;
import com.garletia.mmc.agent.v3.dto.FlowId;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.context.notification.ComponentMessageNotificationListener;
import org.mule.api.context.notification.EndpointMessageNotificationListener;
import org.mule.api.context.notification.MessageProcessorNotificationListener;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.context.notification.ComponentMessageNotification;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.MessageProcessorNotification;

public class AuditListener implements ComponentMessageNotificationListener, EndpointMessageNotificationListener, MessageProcessorNotificationListener {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Its size, not the number of records inside the holders, is what isFull compares with
	 * auditWindowSize.
	 */
	private final ConcurrentMap<String, AuditMessageHolder> auditWindow;

	protected final AuditMessageTransformer transformer;

	private final List<MessageProcessorNameExtractor> extractors;

	private final Set<String> internalMessageProcessors;
	
	/**
	 * Not final because increaseBuffer adds to it.
	 */
	private int auditWindowSize;
	
	private final AuditServiceImpl auditService;
	
	private final FlowId flowId;
	
	public AuditListener(final AuditServiceImpl auditService, FlowId flowId, final int auditWindowSize, final AuditMessageTransformer transformer,
			final List<MessageProcessorNameExtractor> extractors, final Set<String> internalMessageProcessors) {
		if (auditWindowSize <= 0) {
			throw new IllegalArgumentException("Audit window size must be a positive number: " + auditWindowSize);
		}

		if (extractors.isEmpty()) {
			throw new IllegalArgumentException("extractors must not be empty");
		}

		// The match uses equals, so one extractor must be declared for exactly MessageProcessor,
		// not a subtype; otherwise construction fails.
		boolean defaultProvided = false;
		for (final MessageProcessorNameExtractor extractor : extractors) {
			if (MessageProcessor.class.equals(extractor.getApplicableType())) {
				defaultProvided = true;
				break;
			}
		}
		if (!defaultProvided) {
			throw new IllegalArgumentException("A " + MessageProcessorNameExtractor.class.getSimpleName() + " accepting " + MessageProcessor.class.getSimpleName()
					+ " must be provided");
		}

		this.auditService = auditService;
		this.flowId = flowId;
		this.auditWindow = new ConcurrentHashMap<String, AuditMessageHolder>();
		this.auditWindowSize = auditWindowSize;
		this.transformer = transformer;
		// The caller's list and set are stored as given, not copied.
		this.extractors = extractors;
		this.internalMessageProcessors = internalMessageProcessors;
	}

	@Override
	public void onNotification(final ServerNotification notification) {
		if (notification instanceof ComponentMessageNotification) {
			final ComponentMessageNotification n = (ComponentMessageNotification) notification;

			// Any action other than 1401 or 1402 raises AssertionError rather than being ignored.
			switch (n.getAction()) {
			// before the component is invoked
			case 1401:
				handleMessage(n.getSource(), new ComponentType(Phase.BEFORE));
				break;

			// after the component is invoked
			case 1402:
				handleMessage(n.getSource(), new ComponentType(Phase.AFTER));
				break;
			default:
				throw new AssertionError("Unrecognized notification action: " + n);
			}
		} else if (notification instanceof EndpointMessageNotification) {
			final EndpointMessageNotification n = (EndpointMessageNotification) notification;
			switch (n.getAction()) {
			// message leaving through an outbound endpoint
			case 802:
				handleMessage(n.getSource(), EndpointType.OUTBOUND);
				break;
			default:
				// Every endpoint action other than 802 is recorded as inbound.
				handleMessage(n.getSource(), EndpointType.INBOUND);
				break;
			}
		} else if (notification instanceof MessageProcessorNotification) {
			final MessageProcessorNotification n = (MessageProcessorNotification) notification;
			// Other processor actions have no default branch and are ignored, so from this path
			// extractPhase only sees 1601 or 1603.
			switch (n.getAction()) {
			// before and after a message processor is invoked
			case 1601:
			case 1603:
				handleMessageProcessorNotification(n);
			}
		}
	}

	protected final void appendToOrCreateAuditMessageHolder(final String messageId, final AuditMessage auditMessage) {
		final AuditMessageHolder newAuditMessageHolder = new AuditMessageHolder(messageId, auditMessage);

		// putIfAbsent makes create-or-append atomic per id. If a holder was already present, the
		// freshly built one is discarded, and the message is appended to the existing holder with
		// its lastModified refreshed.
		final AuditMessageHolder previousOrNullAuditMessageHolder = this.auditWindow.putIfAbsent(messageId, newAuditMessageHolder);

		if (previousOrNullAuditMessageHolder != null) {
			previousOrNullAuditMessageHolder.addMessage(auditMessage);
			previousOrNullAuditMessageHolder.setLastModified(System.currentTimeMillis());
		}
	}

	protected final void appendToAuditMessageHolder(final String messageId, final AuditMessage auditMessage) {
		// Unlike the method above, an unknown id is dropped silently. It is used once the window
		// is full, so only messages already tracked keep growing.
		final AuditMessageHolder previousOrNullAuditMessageHolder = this.auditWindow.get(messageId);

		if (previousOrNullAuditMessageHolder != null) {
			previousOrNullAuditMessageHolder.addMessage(auditMessage);
			previousOrNullAuditMessageHolder.setLastModified(System.currentTimeMillis());
		}
	}

	protected final void handleMessageProcessorNotification(final MessageProcessorNotification notification) {
		// Notifications without a source event carry no message and are skipped.
		if (notification.getSource() == null) {
			return;
		}
		
		final MuleMessage message = notification.getSource().getMessage();
		final MessageProcessor processor = notification.getProcessor();

		final Phase phase = extractPhase(notification);

		handleMessageProcessor(message, processor, null, phase);
	}

	protected final void handleMessageProcessor(final MuleMessage message, final MessageProcessor processor, final MessageProcessorChain parent, final Phase phase) {
		// The name comes from the extractors and the internal flag from internalMessageProcessors;
		// allInternal later relies on that flag to hide messages.
		handleMessage(message, new MessageProcessorType(MessageProcessorNameExtractors.extractName(processor, this.extractors), phase, MessageProcessorNameExtractors
				.isInternal(processor, this.internalMessageProcessors)));
	}

	protected final Phase extractPhase(final MessageProcessorNotification notification) {
		final Phase phase;

		switch (notification.getAction()) {
		case 1601:
			phase = Phase.BEFORE;
			break;
		case 1603:
			phase = Phase.AFTER;
			break;
		default:
			throw new IllegalStateException("Unrecognized state <" + notification.getAction() + ">");
		}

		return phase;
	}

	protected final void handleMessage(final MuleMessage message, final Type type) {

		final AuditMessage auditMessage = this.transformer.toAuditMessage(message);

		if (auditMessage == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("Failed to convert <" + message + ">; encapsulated MuleEvent is null.");
			}
			return;
		}

		auditMessage.setType(type);

		// With a window size of 2 already holding ids A and B, a notification for a new id C is
		// dropped. Further notifications for A or B are still appended.
		if (!isFull()) {
			appendToOrCreateAuditMessageHolder(message.getUniqueId(), auditMessage);
		} else {
			appendToAuditMessageHolder(message.getUniqueId(), auditMessage);
		}
	}

	public AuditMessages getAuditMessages(final long since) {
		// latestMessageTimestamp is taken over every holder before any skip, including internal
		// and filtered ones, so it reflects the newest activity in the whole window.
		long latestMessageTimestamp = 0;
		final List<AuditMessageSummary> results = new LinkedList<AuditMessageSummary>();
		for (final AuditMessageHolder auditMessage : this.auditWindow.values()) {
			// get the timestamp for the most recent message in the window
			if (auditMessage.getLastModified() > latestMessageTimestamp) {
				latestMessageTimestamp = auditMessage.getLastModified();
			}

			// if this message is completely internal, skip it
			if (allInternal(auditMessage.getMessages())) {
				if (logger.isWarnEnabled()) {
					logger.warn("Ignoring <" + auditMessage.getId() + "> as all messages are considered internal.");
				}
				continue;
			}

			// filter messages by the given time
			if (auditMessage.getLastModified() > since) {
				results.add(extractSummary(auditMessage));
			}
		}

		// Status is looked up on each call for this listener's flowId.
		return new AuditMessages(latestMessageTimestamp, results, this.auditService.getStatus(flowId));
	}

	protected final boolean allInternal(final List<AuditMessage> messages) {
		// Returns true only if each record is a MessageProcessorType flagged internal; an empty
		// list also counts as all internal.
		for (final AuditMessage message : messages) {
			if (!(message.getType() instanceof MessageProcessorType)) {
				return false;
			} else if (message.getType() instanceof MessageProcessorType && !((MessageProcessorType) MessageProcessorType.class.cast(message.getType())).isInternal()) {
				return false;
			}
		}

		return true;
	}

	protected final AuditMessageSummary extractSummary(final AuditMessageHolder auditMessage) {
		final AuditMessageSummary summary = new AuditMessageSummary();

		summary.setId(auditMessage.getId());

		// set summary of the input payload
		if (auditMessage.getBeforeMessage() != null) {
			// The in payload is left unset when the holder has no before message.
			summary.setInPayloadSummary(auditMessage.getBeforeMessage().getPayload());
		}

		// define the timestamp of the message before transformation
		summary.setTimestamp(auditMessage.getFirstMessage().getTimestamp());

		// define the output payload summary 
		if (auditMessage.hasAfterMessage()) {
			summary.setOutPayloadSummary(auditMessage.getAfterMessage().getPayload());
		}

		// processing time in nanoseconds
		summary.setNanoProcessingTime(auditMessage.getLastMessage().getNanoTimestamp() - auditMessage.getFirstMessage().getNanoTimestamp());

		return summary;
	}

	public AuditMessageHolder getAuditMessages(final String messageId) {
		// Returns the live holder, or null when the id is not in the window, including after a
		// purge.
		return this.auditWindow.get(messageId);
	}

	public void purgeAuditMessages() {
		// Clearing also frees capacity, so new ids are accepted again.
		this.auditWindow.clear();
	}

	public boolean isFull() {
		if ( this.auditWindow.size() >= auditWindowSize ) return true;
		else return false;
	}
	
	public void increaseBuffer(int size) {
		// Changes the limit on distinct ids only; existing holders are not evicted by this, even
		// if the limit drops below the current size.
		this.auditWindowSize += size;
	}
}
