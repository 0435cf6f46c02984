/*
 * Adjusts the stock SQL Server dialect: how string, floating-point and boolean columns are
 * declared, and which Hibernate types NVARCHAR and LONGVARCHAR columns map to.
 */
package de.is2.hibernatefix;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.type.StandardBasicTypes;

public class SQLServerDialectFix extends SQLServerDialect {
    public SQLServerDialectFix() {
        // Strings up to 255 characters become varchar of that length and longer ones fall back to
        // text; for example, 100 gives varchar(100) and 1000 gives text.
        registerColumnType(Types.VARCHAR, 255L, "varchar($l)");
        registerColumnType(Types.VARCHAR, "text");

        registerColumnType(Types.FLOAT, "float");
        registerColumnType(Types.DOUBLE, "float");
        registerColumnType(Types.BOOLEAN, "bit");

        registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.LONGVARCHAR, StandardBasicTypes.TEXT.getName());

    }
}
