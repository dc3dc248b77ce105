/*
 * Routes app events and service requests to communication work. onEvent hands each event to a
 * single worker thread. There, the event type chooses what to queue with CommunicationManager
 * (combined data, statistics or both) and how to start the COMMUNICATION service group: at once or
 * delayed, and whether to restart after the reset time. handle runs on the caller's thread and may
 * block on a CommunicationFuture. It serves a synchronous combined send, shutdown with an optional
 * final send, the init start and the init start result.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommunicationHandler implements EventListener, EventHandler {
    /**
     * Created lazily by the synchronized getInstance, so one executor serves every event.
     */
    private static CommunicationHandler instance;
    static final String TAG = CommunicationHandler.class.getSimpleName() + ": ";
    private final ExecutorService executor;

    private CommunicationHandler() {
        // One worker thread runs broadcast work in arrival order, so two events never start
        // communication at the same time, and onEvent returns without blocking its caller.
        executor = Executors.newSingleThreadExecutor();
    }

    public static synchronized CommunicationHandler getInstance() {
        if (instance == null) {
            instance = new CommunicationHandler();
        }
        return instance;
    }

    @Override
    public void onEvent(final Context context, final Events.EventType eventType, final EventPayload eventPayload) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Every started case keeps the 20000 ms delay except SAFE_BROADCAST_EVENT, which
                // passes -1.
                long delay = 20000L;
                boolean startNow = false;
                boolean restartAfterResetTime = false;
                boolean needStart = false;
                switch (eventType) {
                    case APP_OPEN:
                        // APP_OPEN always queues the open communication, and queues combined data
                        // only when the payload says so.
                        if (((AppOpenPayload) eventPayload).isCombined()) {
                            CommunicationManager.getInstance().communicateOnCombined(eventType.name());
                        }
                        CommunicationManager.getInstance().communicateOnOpen(eventType.name());
                        needStart = true;
                        restartAfterResetTime = false;
                        startNow = true;
                        break;
                    case PUSH_TOKEN:
                        CommunicationManager.getInstance().communicateOnCombined(eventType.name());
                        needStart = true;
                        restartAfterResetTime = true;
                        startNow = true;
                        break;
                    case USER_CHANGED:
                        CommunicationManager.getInstance().communicateOnCombined(eventType.name());
                        CommunicationManager.getInstance().communicateOnStatistics(eventType.name());
                        // USER_CHANGED always queues combined data and statistics, but starts the
                        // service group only when the change is forced, and then starts it at
                        // once.
                        needStart = ((UserChangedPayload) eventPayload).isForced();
                        restartAfterResetTime = false;
                        startNow = needStart;
                        break;
                    case FORCE_COMMUNICATION:
                        CommunicationManager.getInstance().communicateOnCombined(eventType.name());
                        needStart = true;
                        restartAfterResetTime = true;
                        startNow = true;
                        break;
                    case SAFE_BROADCAST_EVENT:
                        // A broadcast queues nothing. It only asks for the service group to be
                        // started, without startNow.
                        needStart = true;
                        delay = -1;
                        restartAfterResetTime = false;
                        startNow = false;
                        break;
                    case FORCE_COMMUNICATION_WITH_STATISTICS:
                    case SAFE_BOOT_COMPLETED:
                        CommunicationManager.getInstance().communicateOnCombined(eventType.name());
                        CommunicationManager.getInstance().communicateOnStatistics(eventType.name());
                        needStart = true;
                        restartAfterResetTime = false;
                        startNow = true;
                        break;
                    case SAVE_UNIQUE_ID:
                    case USER_FORCE_EVENT:
                        CommunicationManager.getInstance().communicateOnCombined(eventType.name());
                        needStart = true;
                        restartAfterResetTime = true;
                        startNow = true;
                        break;
                }
                // Event types with no case leave needStart false, so nothing is started for them.
                if (needStart) {
                    ServiceManager.getInstance().startIfNeeded(context, new StorageAccessor(context), ServiceGroup.COMMUNICATION, startNow, restartAfterResetTime, delay);
                }
            }
        });
    }

    @Override
    public EventResult handle(final Context context, final Events.ServiceEventType serviceEventType, EventPayload eventPayload) {
        switch (serviceEventType) {
            case COMMUNICATION_SYNC_SEND_COMBINED:
                // The send is queued before the service group is started, and then the caller
                // blocks until the future completes. The result is true only when the send both
                // succeeded and completed.
                if (ServiceManager.getInstance().isCategoryEnabled(new StorageAccessor(context), ServiceGroup.COMMUNICATION)) {
                    CommunicationFuture future = CommunicationManager.getInstance().communicateOnCombined(serviceEventType.name());
                    ServiceManager.getInstance().startIfNeeded(context, new StorageAccessor(context), ServiceGroup.COMMUNICATION, true, false, -1);
                    LocationResult result = future.awaitResult(context);
                    return new StatusCodeResult(result.isSuccess() && result.isComplete(), result.getFlagState().getCode());
                }
                // falls through to the shutdown handling when communication is disabled
            case SHUT_KITLOCATE:
                // With SEND_ON_SHUTDOWN set, a final combined and statistics send is queued and
                // awaited before the group is stopped.
                if (ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(context, KLConstants.SEND_ON_SHUTDOWN)) {
                    CommunicationFuture future = CommunicationManager.getInstance().communicateOnCombinedAndStatistics(serviceEventType.name());
                    ServiceManager.getInstance().startIfNeeded(context, new StorageAccessor(context), ServiceGroup.COMMUNICATION, true, true, -1);
                    future.awaitResult(context);
                }
                ServiceManager.getInstance().stopCategory(context, ServiceGroup.COMMUNICATION);
                break;
            case INIT_KITLOCATE_START:
                // The send is wrapped in a Callable rather than made here, so it runs only if
                // startCategoryCall invokes it. The enabled flag is read from a new InitTask built
                // from the payload.
                return new FilterResult(ServiceManager.getInstance().startCategoryCall(context, ServiceGroup.COMMUNICATION, new InitTask((InitTask) eventPayload).isCommunicationEnabled(), new Callable<CommunicationFuture>() {
                    @Override
                    public CommunicationFuture call() throws Exception {
                        return CommunicationManager.getInstance().communicateOnCombinedAndStatistics(serviceEventType.name());
                    }
                }));
            case INIT_KITLOCATE_START_RESULT:
                InitStartListener listener = (InitStartListener) eventPayload;
                // With no future stored on the listener, this falls to the null return.
                if (listener.getFuture() != null) {
                    LocationResult result = listener.getFuture().awaitResult(context);
                    return new FlagCodeResult(result.isSuccess(), result.getFlagState().getCode());
                }
                break;
        }
        // Returned for the shutdown path and for service event types with no case.
        return null;
    }
}
