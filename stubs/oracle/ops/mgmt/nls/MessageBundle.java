/*
 * Stand-in for the cluster software's message bundles, which cannot be had here: a facility's
 * texts come from its resource bundle, arguments formatted in, prefixed with the message id when
 * asked. A key without a text gives the key itself, never null.
 */
package oracle.ops.mgmt.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageBundle
{
    private final MessageBundleList.FacilityList m_facility;
    private final ResourceBundle m_texts;

    private MessageBundle(MessageBundleList.FacilityList facility, Locale locale)
    {
        m_facility = facility;
        m_texts = ResourceBundle.getBundle(facility.m_bundleName, locale);
    }

    public static MessageBundle getMessageBundle(MessageBundleList.FacilityList facility)
    {
        return getMessageBundle(facility, Locale.getDefault());
    }

    public static MessageBundle getMessageBundle(MessageBundleList.FacilityList facility, Locale locale)
    {
        return new MessageBundle(facility, locale);
    }

    public String getMessage(String key, boolean withId, Object[] args)
    {
        String text = m_texts.containsKey(key) ? m_texts.getString(key) : key;
        text = new MessageFormat(text, m_texts.getLocale()).format(args == null ? new Object[0] : args);
        return withId ? m_facility.name().toUpperCase() + "-" + key + ": " + text : text;
    }

    public String getMessage(String key, boolean withId)
    {
        return getMessage(key, withId, null);
    }

    public String getMessageFields(String key, boolean withId, int fields)
    {
        return getMessage(key, withId, null);
    }
}
