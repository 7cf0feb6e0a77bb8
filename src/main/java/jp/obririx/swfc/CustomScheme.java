/*
 * Dispatches custom-scheme URIs to handlers registered by name. execute looks up the URI's host in
 * a map and hands the handler an Arguments wrapper over the URI's query. A handler is either an
 * ICustomScheme or any object's public method taking Arguments, found by reflection. When that
 * lookup fails, a logging dummy method stands in, so a bad method name does not stop registration.
 */
package jp.obririx.swfc;

import android.net.Uri;

import java.lang.reflect.Method;
import java.util.HashMap;

/** カスタムスキーマ処理クラス */
public class CustomScheme {
	class Arguments {
		public Arguments(Uri uri) {
			m_uri = uri;
		}

		/**
		 * Uses Uri's decoded query parameter, which is null when the key is absent.
		 */
		public final String get(String key) {
			return m_uri.getQueryParameter(key);
		}

		public final Uri uri() {
			return m_uri;
		}

		/**
		 * Splits the raw query on & and = without URL decoding; a null query yields null rather
		 * than an empty array. For "a=1&b" it returns a=1 and b with value "", while a pair that
		 * is only "=" leaves a null slot.
		 */
		public Argument[] getAll() {
			String strQuery = m_uri.getQuery();
			Argument[] args = null;

			if (strQuery != null) {
				String[] pairs_org = strQuery.split("&");

				int count = pairs_org.length;
				args = new Argument[count];
				for (int i = 0; i < count; ++i) {
					String[] pair = pairs_org[i].split("=");
					if (1 <= pair.length) {
						args[i] = new Argument();
						args[i].key = pair[0];
						args[i].value = (1 < pair.length) ? pair[1] : "";
					}
				}
			}
			return args;
		}

		private Uri m_uri;
	}

	class Argument {
		public Argument() {
			key = value = "";
		}

		public Argument(String k, String v) {
			key = k;
			value = v;
		}

		public String key;
		public String value;
	}

	private HashMap<String, ICustomScheme> m_schemes = new HashMap<String, ICustomScheme>();

	public void addScheme(String name, Object obj) {
		// Dots become underscores to form the method name, so "app.open" calls
		// app_open(Arguments).
		String methodName = name.replace('.', '_');
		addScheme(name, obj, methodName);
	}

	public void addScheme(String name, Object obj, String methodName) {
		CustomSchemeMethod method = new CustomSchemeMethod(obj, methodName);
		addScheme(name, method);
	}

	public void addScheme(String name, ICustomScheme scheme) {
		// A later registration under the same name replaces the earlier one.
		m_schemes.put(name, scheme);
	}

    public void clearAllSchemes(){
        m_schemes.clear();
    }

	public boolean execute(Uri uri) {
		boolean executed = false;

		String strSchemeName = uri.getHost();
		ICustomScheme scheme = m_schemes.get(strSchemeName);

		if (scheme != null) {
			Arguments args = new Arguments(uri);
			scheme.execute(args);
			executed = true;
		}

		return executed;
	}

	interface ICustomScheme {
		void execute(Arguments args);
	}

	class CustomSchemeMethod implements ICustomScheme {
		private Object m_instance;
		private Method m_method;

		public CustomSchemeMethod(Object obj, String methodName) {
			m_instance = obj;
			try {
				m_method = obj.getClass().getMethod(methodName, Arguments.class);
			} catch (Exception e) {
				e.printStackTrace();
				m_method = null;
			}

			if (m_method == null) {
				try {
					m_instance = this;
					m_method = this.getClass().getMethod("dummy", Arguments.class);
				} catch (Exception e) {
					e.printStackTrace();
					m_method = null;
				}
			}
		}

		public void execute(Arguments args) {
			try {
				// Exceptions thrown by the handler arrive wrapped and are only printed, so
				// CustomScheme.execute still returns true.
				m_method.invoke(m_instance, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void dummy(Arguments args) {
			Logger.e("dummy called.");
		}
	}
}
