/*
 * Shows an exception to the user. Business exceptions with the ErrorNotification code appear as
 * errors, and other business exceptions as tips. Other exceptions show as errors, using their
 * message, or else the cause's message or the exception's text. Every exception is also logged at
 * info level.
 */
package kd.fi.pa.common;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ViewHelper {

	private static final Log logger = LogFactory.getLog(ViewHelper.class);

	public static void showTip(IFormView view, Exception ex) {
		if (ex instanceof KDBizException) {
			ErrorCode errorCode = ((KDBizException) ex).getErrorCode();
			if (errorCode != null && "ErrorNotification".equals(errorCode.getCode())) {
				view.showErrorNotification(ex.getMessage());
			} else {
				view.showTipNotification(ex.getMessage());
			}
		} else {
			String message = ex.getMessage();
			if (StringUtils.isEmpty(message)) {
				// With an empty message and no cause, the exception's own text is shown.
				message = ex.getCause() != null ? ex.getCause().getMessage() : ex.toString();
			}
			view.showErrorNotification(message);
		}

		logger.info("showtip: ", ex);
	}

}
