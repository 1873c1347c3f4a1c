package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Why a data driven screen closed; sent as the lower-cased name.
 */
public enum DataDrivenScreenClosedReason {

    ProgrammaticClose,
    ProgrammaticCloseAll,
    ClientCanceled,
    UserBusy,
    InvalidForm;
}
