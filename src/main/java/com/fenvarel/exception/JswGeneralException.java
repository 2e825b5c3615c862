package com.fenvarel.exception;

import com.fenvarel.enums.GeneralResultEnum;

/**
 * A failed device command or session, with the reason as a GeneralResultEnum.
 */
public class JswGeneralException extends Exception {

    private final GeneralResultEnum errorType;

    public JswGeneralException(GeneralResultEnum errorType) {
        this(errorType, String.valueOf(errorType));
    }

    public JswGeneralException(GeneralResultEnum errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public GeneralResultEnum getErrorType() {
        return errorType;
    }
}
