/*
 * Checks the database schema against the Hibernate mapping and reads MySQL's packet limit.
 * validate runs Hibernate's own schema check on the database metadata, then its own pass over
 * character column lengths. checkMaxAllowedPacket runs a single query. Both prepare the shared
 * connection helper and release it in a finally block, so each call opens and closes its own
 * connection.
 */
package org.hibernate.tool.hbm2ddl;

import de.is2.sign.service.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;

/**
 * Schema validator like Hibernate's {@link SchemaValidator}, but more aggressive: database errors
 * are thrown instead of only logged, and the length of character columns is checked as well (a
 * column shorter than mapped fails). Lives in this package for Hibernate's connection helper.
 */
public class AgressiveSchemaValidator {

	/**
	 * A column is length-checked only when both its database type and its mapped type are among
	 * these four; a CLOB or numeric column is skipped.
	 */
	private static final List<Integer> CHARACTER_TYPES = Arrays.asList(Types.CHAR, Types.VARCHAR, Types.NCHAR,
			Types.NVARCHAR);

	private final Configuration configuration;
	private final Dialect dialect;
	private final ConnectionHelper connectionHelper;

	/**
	 * Dialect and connection provider come from the configuration's properties, so those must be
	 * set before construction; no connection is opened here.
	 */
	public AgressiveSchemaValidator(Configuration configuration) throws HibernateException {
		this.configuration = configuration;
		Properties properties = configuration.getProperties();
		this.dialect = Dialect.getDialect(properties);
		this.connectionHelper = new ManagedProviderConnectionHelper(properties);
	}

	/**
	 * Checks tables, columns, column types, sequences and character column lengths.
	 *
	 * @throws HibernateException on the first difference or when the database cannot be read
	 */
	public void validate() throws HibernateException {
		try {
			connectionHelper.prepare(false);
			DatabaseMetadata meta = new DatabaseMetadata(connectionHelper.getConnection(), dialect, configuration, false);
			// Hibernate's check throws on the first missing table, column or sequence or wrong
			// type; the length pass runs only when it passed.
			configuration.validateSchema(dialect, meta);
			validateColumnLengths(meta);
		} catch (SQLException e) {
			// Callers see only HibernateException, even when reading the metadata fails.
			throw new HibernateException("Could not read the database schema", e);
		} finally {
			// release logs its own failure instead of throwing, so it can't replace an exception
			// thrown above.
			release();
		}
	}

	private void validateColumnLengths(DatabaseMetadata meta) {
		Properties properties = configuration.getProperties();
		// Tables mapped without schema or catalog are looked up under these configured defaults.
		String defaultSchema = properties.getProperty(AvailableSettings.DEFAULT_SCHEMA);
		String defaultCatalog = properties.getProperty(AvailableSettings.DEFAULT_CATALOG);
		Mapping mapping = configuration.buildMapping();
		Iterator<Table> tables = configuration.getTableMappings();
		while (tables.hasNext()) {
			Table table = tables.next();
			// Tables that are not physical have nothing in the database to compare and are
			// skipped.
			if (!table.isPhysicalTable()) {
				continue;
			}
			TableMetadata tableInfo = meta.getTableMetadata(table.getName(),
					table.getSchema() == null ? defaultSchema : table.getSchema(),
					table.getCatalog() == null ? defaultCatalog : table.getCatalog(), table.isQuoted());
			Iterator<?> columns = table.getColumnIterator();
			// A table absent from the metadata ends its column loop at once; such a table would
			// already have failed validateSchema.
			while (tableInfo != null && columns.hasNext()) {
				Column column = (Column) columns.next();
				ColumnMetadata columnInfo = tableInfo.getColumnMetadata(column.getName());
				// Only a narrower column fails: with mapped length 255, VARCHAR(100) throws since
				// 100 < 255, while VARCHAR(500) passes. Columns the database lacks are skipped
				// here.
				if (columnInfo != null && CHARACTER_TYPES.contains(columnInfo.getTypeCode())
						&& CHARACTER_TYPES.contains(column.getSqlTypeCode(mapping))
						&& columnInfo.getColumnSize() < column.getLength()) {
					throw new HibernateException("Wrong column length in table " + table.getName() + " for column "
							+ column.getName() + ". Found: " + columnInfo.getColumnSize() + ", expected: "
							+ column.getLength());
				}
			}
		}
	}

	/**
	 * Reads MySQL's max_allowed_packet.
	 *
	 * @return the value in MB
	 */
	public long checkMaxAllowedPacket() throws SQLException {
		try {
			connectionHelper.prepare(false);
			Connection connection = connectionHelper.getConnection();
			try (Statement statement = connection.createStatement();
					ResultSet rs = statement.executeQuery("SELECT @@max_allowed_packet")) {
				if (!rs.next()) {
					// An empty result becomes an error instead of a silent 0.
					throw new SQLException("max_allowed_packet not readable");
				}
				// The server reports bytes; integer division rounds down to whole MB, e.g.
				// 16777216 gives 16 and 4194303 gives 3.
				return rs.getLong(1) / (1024 * 1024);
			}
		} finally {
			release();
		}
	}

	/**
	 * Used by both public methods after their work, whether it succeeded or not.
	 */
	private void release() {
		try {
			connectionHelper.release();
		} catch (SQLException e) {
			Log.jlog.warn("Could not close the connection", e);
		}
	}
}
