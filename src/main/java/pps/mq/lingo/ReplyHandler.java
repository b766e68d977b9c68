package pps.mq.lingo;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A handler used for processing replys asynchronously.
 */
public interface ReplyHandler {
    /**
     * A callback for when a reply message arrives for the given request
     * 
     * @return true if the response is complete (and no more responses are
     *         expected) or false if this request is still awaiting more
     *         responses.
     */
    public boolean handle(Message message) throws JMSException;
}
