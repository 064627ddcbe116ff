// The engine's part, for trying the plug-ins by hand: not the engine itself.
// Usage: enricher|validator [KEY=VALUE...]; addresses one a line on standard input, results one a line on
// standard output. The target data source comes from the system properties jdbc.url, jdbc.user, jdbc.password.
package com.drarara.engine.example;

import com.drarara.engine.extensionpoint.DataRow;
import com.drarara.engine.extensionpoint.IDataRow;
import com.drarara.engine.extensionpoint.IRowTransformerSetupInfo;
import com.drarara.engine.extensionpoint.IRowValidatorSetupInfo;
import com.drarara.engine.plugins.convergence.email.ConvergenceEmailEnricher;
import com.drarara.engine.plugins.convergence.email.ConvergenceEmailValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class EmailPluginExample {

	/**
	 * Output columns in the order printed for each address in enricher mode, each as column=value
	 * with a space between pairs.
	 */
	private static final String[] ENRICHER_COLUMNS = { ConvergenceEmailEnricher.OUT_INPUT_SYNTAX_VALID,
			ConvergenceEmailEnricher.OUT_INPUT_USER_SYNTAX_VALID, ConvergenceEmailEnricher.OUT_INPUT_HOST_SYNTAX_VALID,
			ConvergenceEmailEnricher.OUT_INPUT_HOST_VALID, ConvergenceEmailEnricher.OUT_CLEANSED_EMAIL,
			ConvergenceEmailEnricher.OUT_CLEANSED_SYNTAX_VALID, ConvergenceEmailEnricher.OUT_CLEANSED_USER_SYNTAX_VALID,
			ConvergenceEmailEnricher.OUT_CLEANSED_HOST_SYNTAX_VALID, ConvergenceEmailEnricher.OUT_CLEANSED_HOST_VALID };

	/**
	 * One object serves both plug-in kinds, so the same parameters and target data source reach
	 * whichever plug-in the first argument selects; main fills the parameters before setUp runs.
	 */
	private static final class SetupInfo implements IRowTransformerSetupInfo, IRowValidatorSetupInfo {
		private final Map<String, Object> parameters = new HashMap<>();
		/**
		 * Built once from the jdbc.* system properties, falling back to the defaults given here
		 * when a property is unset.
		 */
		private final DataSource targetDataSource = new DriverManagerDataSource(
				System.getProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:5432/emails"),
				System.getProperty("jdbc.user", "emails"), System.getProperty("jdbc.password", "emails"));

		@Override
		public Object getParameter(String name) {
			return parameters.get(name);
		}

		@Override
		public DataSource getTargetDataSource() {
			return targetDataSource;
		}
	}

	public static void main(String[] args) throws IOException {
		// matches needs the whole argument to equal one of the two words, so "enrichers" is
		// rejected too; exit code 2 ends the run before anything is set up.
		if (args.length == 0 || !args[0].matches("enricher|validator")) {
			System.err.println("usage: enricher|validator [KEY=VALUE...] < addresses");
			System.exit(2);
		}
		SetupInfo setupInfo = new SetupInfo();
		for (int i = 1; i < args.length; i++) {
			// The limit of 2 keeps later '=' signs in the value, so "k=a=b" stores k as "a=b"; an
			// argument with no '=' stores its key with an empty string.
			String[] parameter = args[i].split("=", 2);
			setupInfo.parameters.put(parameter[0], parameter.length > 1 ? parameter[1] : "");
		}
		boolean enricher = args[0].equals("enricher");
		// Both plug-ins are built, but only the selected one is set up, fed rows and torn down.
		ConvergenceEmailEnricher transformer = new ConvergenceEmailEnricher();
		ConvergenceEmailValidator validator = new ConvergenceEmailValidator();
		if (enricher) {
			transformer.setUp(setupInfo);
		} else {
			validator.setUp(setupInfo);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Each input line becomes a batch of one row, so output lines match input lines one for
		// one, and an empty line is passed on as an empty address.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			DataRow row = new DataRow();
			if (enricher) {
				row.setValue(ConvergenceEmailEnricher.IN_EMAIL_ADDRESS, line);
				IDataRow out = transformer.transform(List.of(row)).get(0);
				StringJoiner result = new StringJoiner(" ");
				for (String column : ENRICHER_COLUMNS) {
					// A column the enricher left unset prints as "null", since string
					// concatenation turns a null value into that word.
					result.add(column + "=" + out.getValue(column));
				}
				System.out.println(result);
			} else {
				row.setValue(ConvergenceEmailValidator.VALIDATOR_EMAIL_ADDRESS, line);
				System.out.println(line + " " + validator.isValid(List.of(row)).get(0));
			}
		}
		// Reached once standard input is exhausted, so the plug-in is torn down after its last
		// batch.
		if (enricher) {
			transformer.tearDown();
		} else {
			validator.tearDown();
		}
	}
}
