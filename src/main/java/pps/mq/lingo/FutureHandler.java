package pps.mq.lingo;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A FutureTask handler which will get notified from a {@link PPSMQRequestor}
 * when a response arrives so that a blocked thread can be continued with the
 * response.
 */
public class FutureHandler extends FutureTask implements ReplyHandler {

    /**
     * Never run; the result comes only from set() in handle, so this callable just satisfies the
     * FutureTask constructor.
     */
    private static final Callable EMPTY_CALLABLE = new Callable() {
        public Object call() throws Exception {
            return null;
        }
    };

    public FutureHandler() {
        super(EMPTY_CALLABLE);
    }

    /**
     * Completes the future with the reply, releasing any thread in get(); returning true makes the
     * requestor drop the entry after one reply.
     */
    public boolean handle(Message message) throws JMSException {
        set(message);
        return true;
    }
}
