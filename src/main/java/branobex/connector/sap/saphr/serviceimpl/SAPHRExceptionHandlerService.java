package branobex.connector.sap.saphr.serviceimpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidResponseException;
import branobex.connector.sap.saphr.service.ISAPHRExceptionHandlerService;

/**
 *
 * The SAPHRExceptionHandlerService class handles the SAP HR connector specific exceptions 
 * which arise during the operations performed by the connector. 
 * 
 */
public class SAPHRExceptionHandlerService implements
		ISAPHRExceptionHandlerService { 

	/**
	 * Logging related variable for log messages
	 */
	private static Log log = LogFactory.getLog(SAPHRExceptionHandlerService.class);

	/**
	 * This method handles the exceptions during the 'iterate' and 'getObject' operations
	 * performed by the connector. 
	 * This method handles the following scenarios:
	 * 1. SAP RFC function modules used by the connector are not remote enabled.
	 * 2. Remote RFC call is not allowed or RFC caller is not registered.
	 * 3. Insufficient permission to execute RFCs for the currently logged in system/client user.
	 * 
	 * @param ex			The exception object to be handled
	 * @param nativeIdentity	The native identity of the object being processed for which the exception occurred
	 * @param opType		The exception operation type; The type of operation when the exception occurred
	 * @throws ConnectorException	The appropriate type of ConnectorException to be thrown based
	 * 								on the root exception.
	 */
	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException {

		// Only ITERATE and GETOBJECT are mapped; any other operation type returns normally and the
		// exception is not rethrown.
		switch (opType) {
		case ITERATE:
			preOperationExceptionCheck(ex);
			break;
		case GETOBJECT:
			preOperationExceptionCheck(ex);
			break;
		}
	}

	/**
	 * This method handles the following scenarios: 	 
	 * 1. SAP RFC function modules used by the connector are not remote enabled.
	 * 2. Remote RFC call is not allowed or RFC caller is not registered.
	 * 3. Insufficient permission to execute RFCs for the currently logged in system/client user.
	 * 4. Connector exceptions carrying a known error code, rethrown as configuration or response errors.
	 * 
	 * @param ex Exception to be handled
	 * @throws ConnectorException 
	 */
	private void preOperationExceptionCheck(Exception ex)
			throws ConnectorException {		
		// An exception without a message, such as a NullPointerException, is matched and reported
		// by its class name.
		String exceptionMessage = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
		// The message text checks run before the type check, so a ConnectorException whose message
		// matches one of these texts is mapped by its text, not by its error code.
		if (exceptionMessage.contains("cannot be used for 'remote' calls")) {
			buildAndThrowException(ex, InvalidConfigurationException.class,
					ex.getMessage(), null,
					"aggregate_saphr_bapi_not_remotely_enables",
					null);
		} else if (exceptionMessage
				.contains("No RFC authorization for function module") || exceptionMessage.contains("103") || exceptionMessage.contains("104")) {
			buildAndThrowException(ex,
					InsufficientPermissionException.class, ex.getMessage(),
					null,
					"aggregate_saphr_insufficient_permission_suggestion",
					null);
		} else if (exceptionMessage.contains("JCO_ERROR_FIELD_NOT_FOUND")) {
			buildAndThrowException(ex,
					InvalidConfigurationException.class, ex.getMessage(),
					null,
					"aggregate_saphr_insufficient_permission_suggestion",
					null);
		} else if (ex instanceof ConnectorException) {
			ConnectorException connEx = (ConnectorException) ex;
			// Error codes are null-checked before comparison; a null or unlisted code falls
			// through to the generic ConnectorException below.
			if ((connEx.getErrorCode() != null)&& (connEx.getErrorCode().equals("SP102625"))) {
				// The codes map as follows: SP102625, SP102627 and SP102629 become configuration
				// errors, and SP102626 and SP102628 become response errors. The original detailed
				// error and suggestion text are passed on as the new message and suggestion keys.
				buildAndThrowException(connEx,
						InvalidConfigurationException.class,
						connEx.getDetailedError().toString(),
						null,
						connEx.getPossibleSuggestion().toString(),
						null);
			} else if ((connEx.getErrorCode() != null)&& (connEx.getErrorCode().equals("SP102626"))) {
				buildAndThrowException(connEx, InvalidResponseException.class,
						connEx.getDetailedError().toString(), null, connEx.getPossibleSuggestion().toString(), null);
			} else if ((connEx.getErrorCode() != null)&& (connEx.getErrorCode().equals("SP102627"))) {
			    buildAndThrowException(connEx,
						InvalidConfigurationException.class,
				connEx.getDetailedError().toString(), null, connEx.getPossibleSuggestion().toString(), null);
		    } else if ((connEx.getErrorCode() != null) && (connEx.getErrorCode().equals("SP102628"))) {
				buildAndThrowException(connEx, InvalidResponseException.class,
						connEx.getDetailedError().toString(), null,
						connEx.getPossibleSuggestion().toString(), null);
		    } else if ((connEx.getErrorCode() != null) && (connEx.getErrorCode().equals("SP102629"))){
				buildAndThrowException(connEx,
						InvalidConfigurationException.class,
						connEx.getDetailedError().toString(), null,
						connEx.getPossibleSuggestion().toString(), null);
			} else {
				// A connector exception with an unrecognised code is rewrapped with the default
				// suggestion key.
				buildAndThrowException(ex, ConnectorException.class, 
					exceptionMessage, null,
					"saphr_exception_default_error", null);
			}
		} else {
			buildAndThrowException(ex, ConnectorException.class, 
					exceptionMessage, null,"saphr_exception_default_error", null);
		}
	}

	/**
	 * This is a utility method to create new exception object of the type specified and
	 * throws it back to the caller. It also sets the error messages and suggestion messages for the
	 * exception object.
	 * 
	 * @param rootException	Exception to hold on to. Failed Exception that caused the new one to create
	 * @param identifiedExClassType	The exception type that needs to be instantiated and thrown
	 * @param errorMessageKey The detailed error message for the exception
	 * @param exOperationType	The operation type in which the exception occurred
	 * @param suggestionMessageKey	The possible suggestion for the exception
	 * @param nativeIdentity	Object identifier like GUID/RFC name for which the exception occurred
	 * @throws ConnectorException 	Instance of T class
	 * @throws T 	The created exception
	 */
	private <T extends ConnectorException> void buildAndThrowException(
			Exception rootException, Class<T> identifiedExClassType,
			String errorMessageKey, String exOperationType,
			String suggestionMessageKey, String nativeIdentity)
			throws T , ConnectorException {

		// Built by reflection, so each exception class passed in must have an accessible
		// no-argument constructor.
		T e;
		try {
			e = (T) identifiedExClassType.newInstance();
			// Keeps the original exception as the cause of the new one.
			e.initCause(rootException);

			if (errorMessageKey != null) {
				if (exOperationType != null) {
					e.setDetailedError(errorMessageKey, new Object[] {
							exOperationType, rootException.getMessage() });
				} else if ((e instanceof ConnectorException) && (errorMessageKey != null)) {
					e.setDetailedError(errorMessageKey, new Object[] { errorMessageKey });
				} else {
					e.setDetailedError(errorMessageKey, new Object[] {  rootException.getMessage() });
				}
			}

			if (suggestionMessageKey != null) {
				e.setPossibleSuggestion(suggestionMessageKey, new Object[] {});
			}
		} catch (InstantiationException | IllegalAccessException objCreateEx) {
			// If instantiation fails, a plain ConnectorException is thrown instead. The cast to T
			// is unchecked, so it never fails at runtime.
			ConnectorException connectorException = new ConnectorException("Failed to instantiate exception object."+ objCreateEx.getMessage(), null, objCreateEx);
			throw (T) connectorException;
		}

		// Every call here passes null for nativeIdentity and exOperationType, so the second form
		// is logged and the operation shows as "null".
		if (log.isErrorEnabled()) {
			if (nativeIdentity != null) {
				log.error("Error occurred in " + exOperationType
						+ " operation. Native identity: " + nativeIdentity
						+ ". " + e.getMessage(), e);
			} else {
				log.error("Error occurred in " + exOperationType  + ". "
						+ e.getMessage(), e);
			}
		}
		throw e;
	}
}
