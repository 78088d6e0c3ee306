package com.norvenia.photolab.services.processing;

/**
 * Thrown when the server offers result variants for the user to pick from; carries the state to
 * resume processing with the chosen one.
 */
public class ProcessingVariantException extends RuntimeException {
    public final ProcessorState processorState;

    public ProcessingVariantException(ProcessorState processorState) {
        super("Result variants to choose from");
        this.processorState = processorState;
    }
}
