/*
 * Uses PostgreSQL9Dialect unchanged and adds no behaviour of its own.
 */
package de.is2.hibernatefix;

import org.hibernate.dialect.PostgreSQL9Dialect;

public class PostgreSQLDialectFix extends PostgreSQL9Dialect {
}
