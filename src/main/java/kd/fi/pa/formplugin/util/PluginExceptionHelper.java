/*
 * Turns any caught exception into a KDBizException for the user, logging it first unless told not
 * to; the one-argument form always logs.
 */
package kd.fi.pa.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * description: 异常处理辅助类
 */
public final class PluginExceptionHelper {
	private static final Log logger = LogFactory.getLog(PluginExceptionHelper.class);

	public static void throwKDBizException(Exception e){
		throwKDBizException(e, true);
	}
	
	/**
	 * 将异常处理为用户可见的KDBizException异常
	 * 
	 * @param e
	 */
	public static void throwKDBizException(Exception e, boolean logError) {
		// A null exception is ignored, so callers may pass a possibly null value without checking
		// it.
		if (e == null) {
			return;
		}
		if (logError) {
			logger.error(e.getMessage(), e);
		}
		// Existing business exceptions are rethrown unchanged, keeping their own error codes and
		// messages.
		if (e instanceof KDBizException) {
			throw (KDBizException) e;
		}
		// Other exceptions are wrapped with a localized unknown-error text that embeds the
		// original message, and the original is kept as the cause.
		String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "PluginExceptionHelper_0", "fi-pa-formplugin"), e.getMessage());
		throw new KDBizException(e, new ErrorCode("", errorMessage), new Object[0]);

	}
}
