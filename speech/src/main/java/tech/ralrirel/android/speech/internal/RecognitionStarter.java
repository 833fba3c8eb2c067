package tech.ralrirel.android.speech.internal;

import kotlinx.coroutines.CancellableContinuation;

import tech.ralrirel.android.speech.SpeechRecognitionRequestInput;

/**
 * Under the service's lock, stores the continuation on the service, registers a
 * cancellation handler for it and starts recognition with the given input.
 */
public final class RecognitionStarter implements Runnable {
    public final SpeechService service;
    public final CancellableContinuation continuation;
    public final SpeechRecognitionRequestInput requestInput;

    public RecognitionStarter(SpeechService service,
                              CancellableContinuation continuation,
                              SpeechRecognitionRequestInput requestInput) {
        this.service = service;
        this.continuation = continuation;
        this.requestInput = requestInput;
    }

    @Override
    public final void run() {
        // Holding the service lock makes storing the continuation, registering its handler and
        // starting recognition one step for other code that synchronizes on the same lock.
        synchronized (service.lock) {
            service.recognitionContinuation = continuation;
            // Registered before recognition starts, so any cancellation from this point on reaches
            // the handler.
            continuation.invokeOnCancellation(new CancellationHandler(service));
            service.startRecognition(requestInput, false, new ResultForwarder(service), null);
        }
    }
}
