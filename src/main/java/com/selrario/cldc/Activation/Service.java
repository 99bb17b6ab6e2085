package com.selrario.cldc.Activation;

/**
 * A named service that the activator calls by method name.
 */
public abstract class Service {

    public Service() {
    }

    /**
     * @return false when the method is not handled
     */
    protected abstract boolean doMethod(String methodName, InvocationMessage msg,
            InvocationResult res) throws Exception;

    /**
     * @return true when calls may run at once; otherwise they run one at a time
     */
    public boolean isThreadable() {
        return false;
    }
}
