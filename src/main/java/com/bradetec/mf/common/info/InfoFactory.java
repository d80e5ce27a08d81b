/*
 * Creates attribute, operation and notification descriptors by passing the arguments to the impl
 * classes, so callers see only the returned interfaces.
 */
package com.bradetec.mf.common.info;

import com.bradetec.mf.common.info.impl.AttributeInfo;
import com.bradetec.mf.common.info.impl.NotificationInfo;
import com.bradetec.mf.common.info.impl.OperationInfo;
import com.bradetec.mf.common.runtime.INotification;

import java.lang.reflect.Method;

public final class InfoFactory
{
	public static IAttributeInfo createAttributeInfo(
		String name,
		String description,
		String type,
		boolean isReadable,
		boolean isWritable)
	{
		return new AttributeInfo(name, description, type, isReadable, isWritable);
	}

	public static IOperationInfo createOperationInfo(String description, Method method)
	{
		return new OperationInfo(description, method);
	}

	public static INotificationInfo createNotificationInfo(
		short category,
		String description,
		String name,
		String type)
	{
		// The category must be a valid index into INotification.CATEGORY_TEXT. Its text, the
		// description and the name become the string array, and a fixed notification class name is
		// passed.
		return new NotificationInfo(new String[] { INotification.CATEGORY_TEXT[category], description, name }, "com.bradetec.mf.jmx.client.MFNotification", type);
	}

}
