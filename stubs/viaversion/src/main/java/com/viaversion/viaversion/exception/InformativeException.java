// Working replacement of the packet library's InformativeException: a packet failure that carries named details.
package com.viaversion.viaversion.exception;

import java.util.LinkedHashMap;
import java.util.Map;

public class InformativeException extends RuntimeException {

    private final Map<String, Object> info = new LinkedHashMap<>();

    public InformativeException(final Throwable cause) {
        super(cause);
    }

    public InformativeException set(final String key, final Object value) {
        this.info.put(key, value);
        return this;
    }

    @Override
    public String getMessage() {
        return "Please report this on the project's issue tracker: " + this.info + (this.getCause() != null ? " (" + this.getCause() + ")" : "");
    }
}
