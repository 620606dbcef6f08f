package transpo.system.ui.resources.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Les textes de l'interface, pris dans messages.properties ; {0}, {1}… sont remplis par args. */
public class LanguageTranslator {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("transpo.system.ui.resources.i18n.messages");

	public static String getString(String key, String... args) {
		return MessageFormat.format(bundle.getString(key), (Object[]) args);
	}
}
