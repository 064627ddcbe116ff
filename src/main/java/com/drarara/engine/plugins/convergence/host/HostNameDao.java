/*
 * Keeps one row per host name in the table EXT_EMAIL_DOMAINS, holding prefix, suffix, hit count,
 * seed flag, a three-state validity, a suggestion and three dates. The constructor builds the
 * table name, a DAO model of HostNameRecord, a transaction manager and an SQLDao, all on the one
 * DataSource. maybeSetupStorage creates the table, plus a T-SQL function on SQL Server, when it is
 * missing, so it must run before reads or writes can succeed. readAllHostNames maps each row
 * through mapHostNameRecord, and the persist variants upsert records keyed by HOST_NAME inside a
 * new transaction. DomainValidityConverter turns the validity into a nullable boolean and back,
 * both for this hand-written SQL and for the DAO model.
 */
package com.drarara.engine.plugins.convergence.host;

import com.drarara.commons.dao.impl.SQLDao;
import com.drarara.commons.dao.metadata.impl.DAOClassMapping;
import com.drarara.commons.dao.metadata.impl.DAOModel;
import com.drarara.commons.dao.metadata.impl.DAOPropertyMapping;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.conversion.BigDecimal2LongConverter;
import com.drarara.commons.sql.conversion.IDBConverter;
import com.drarara.commons.sql.conversion.SqlTimestamp2UtilDateConverter;
import com.drarara.commons.sql.conversion.Varchar2BooleanConverter;
import com.drarara.commons.sql.helper.SimpleJdbcHelper;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.mdm.runtime.model.dbschema.IDBSourceCode;
import com.drarara.mdm.runtime.model.dbschema.datatype.PhysicalDataType;
import com.drarara.mdm.runtime.model.dbschema.ddl.DBSchemaDDLFactory;
import com.drarara.mdm.runtime.model.dbschema.ddl.DDLStatement;
import com.drarara.mdm.runtime.model.dbschema.impl.DBColumn;
import com.drarara.mdm.runtime.model.dbschema.impl.DBSchema;
import com.drarara.mdm.runtime.model.dbschema.impl.DBSourceCode;
import com.drarara.mdm.runtime.model.dbschema.impl.DBTable;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class HostNameDao {

    /**
     * Put in front of the base name to give the table name EXT_EMAIL_DOMAINS; the primary key and
     * index names in createHostTable spell out "EXT_" themselves rather than using this constant.
     */
    public static final String TBL_PREFIX ="EXT_";
    private static final String DOMAINS_TABLE_NAME = "EMAIL_DOMAINS";

    /**
     * Maps the three validity states onto a nullable boolean column: VALID is stored as true,
     * INVALID as false and UNKNOWN as NULL.
     */
    public static final class DomainValidityConverter implements IDBConverter<Object, DomainValidity>
    {
        
        /**
         * Used when the driver returns the column as a Boolean: true gives VALID and false gives
         * INVALID.
         */
        private DomainValidity convertFromDB(final boolean pObject){
            if (pObject){
                return DomainValidity.VALID;
            }else{
                return DomainValidity.INVALID; 
            }
        }
        
        /**
         * Used when the column comes back as text: only the exact string "1" gives VALID, and any
         * other text, such as "0", "Y" or "true", gives INVALID.
         */
        private DomainValidity convertFromDB(final String pObject){
            if ("1".equals(pObject)){
                return DomainValidity.VALID;
            }else{
                return DomainValidity.INVALID; 
            }
        }
        
        /**
         * Gives the value to write for a validity; a null argument is not accepted, because a
         * switch on a null enum throws NullPointerException.
         */
        @Override
        public Boolean convertToDB( final DomainValidity domainValidity )
        {
            final Boolean b;
            switch (domainValidity)
            {
                case UNKNOWN:
                    b = null;
                    break;

                case VALID:
                    b = Boolean.TRUE;
                    break;

                case INVALID:
                    b = Boolean.FALSE;
                    break;

                default:
                    b = null;
                    break;
            }
            return b;
        }

        /**
         * Chooses the overload by the runtime type of the column value; NULL and any other type,
         * numeric ones included, fall through to UNKNOWN, and expectedType is not consulted.
         */
        @Override
        public DomainValidity convertFromDB( final Object dbValue, final Class<DomainValidity> expectedType )
        {
            if ( dbValue instanceof Boolean)
            {
                return convertFromDB(((Boolean) dbValue).booleanValue());
            }
            else if ( dbValue instanceof String)
            {
                return convertFromDB((String) dbValue);
            }
            else
            {
                return DomainValidity.UNKNOWN; // by default we return this value
            }
        }
    }
    
    /**
     * Shared instance with no state, called directly by mapHostNameRecord and persist; the DAO
     * model refers to the converter only by class name.
     */
    private static final DomainValidityConverter DOMAIN_VALIDITY_CONVERTER = new DomainValidityConverter();

    /**
     *  the DAO model mapping host name records to the table.
     */
    private final DAOModel daoModel;

    /**
     * Built on the same DataSource in the constructor and used only by persist, which opens a new
     * transaction per call.
     */
    private final PlatformTransactionManager transactionManager;

    /** the DataSource for accessing databases. */
    protected DataSource dataSource;

    /**
     * Base name shared by the table name and the names of the primary key and indexes built in
     * createHostTable.
     */
    private final String tableBaseName;
    /** the name of the table in which host name records are stored. */
    protected String tableName;

    /**
     * the SQLDao used to perform DAO operations.
     */
    protected SQLDao sqlDao;

    /**
     * Creates the DAO.
     * @param dataSource the dataSource to access the underlying database.
     */
    public HostNameDao(DataSource dataSource) {
        tableBaseName = DOMAINS_TABLE_NAME;
        tableName = TBL_PREFIX + tableBaseName;

        DAOModel daoModel = new DAOModel();
        // The mapping is registered under HostNameRecord's class name, which addPropMapping loads
        // again by reflection for each property.
        DAOClassMapping daoClassMapping = daoModel.addTableClassMapping( HostNameRecord.class.getName(), tableName );

        // From HostNameRecord
        addPropMapping( daoClassMapping, "hostName", "HOST_NAME" )
                .setUpdatable( false );
        // addPropMapping marks every mapping as updatable, so the key and the prefix and suffix
        // columns are switched back to non-updatable afterwards; the call order matters.
        addPropMapping( daoClassMapping, "prefix", "PREFIX" )
                .setUpdatable( false );
        addPropMapping( daoClassMapping, "suffix", "SUFFIX" )
                .setUpdatable( false );

        addPropMapping( daoClassMapping, "hitCount", "HIT_COUNT" );
        addPropMapping( daoClassMapping, "seedData", "SEED_DATA" );

        // Replaces the Varchar2BooleanConverter or other default that addPropMapping picked from
        // the field type, because the validity is an enum and not a boolean.
        addPropMapping( daoClassMapping, "domainValidity", "VALID" )
                .setConverterClassName( DomainValidityConverter.class.getName() );

        addPropMapping( daoClassMapping, "suggestion", "SUGGESTION" );
        addPropMapping( daoClassMapping, "firstInvalidDate", "FIRST_INVALID_DATE" );
        addPropMapping( daoClassMapping, "lastInvalidDate", "LAST_INVALID_DATE" );
        addPropMapping( daoClassMapping, "lastValidDate", "LAST_VALID_DATE" );

        // hostName is the sole key, matching the HOST_NAME primary key that createHostTable
        // declares and the ON column used by persist.
        daoClassMapping.setPKProps( Collections.singletonList( "hostName" ) );
        this.daoModel = daoModel;

        this.dataSource = dataSource;
        this.transactionManager = new DataSourceTransactionManager(dataSource);
        // The dialect is looked up from the DataSource itself, so the constructor already touches
        // the database.
        this.sqlDao = new SQLDao(daoModel, getClass().getClassLoader(), DBMeta.getDialect(dataSource));
    }

    // Reading

    /**
     * Reads all host name records from the table, most hit first.
     */
    public Collection<HostNameRecord> readAllHostNames() {
        // Loads the whole table into memory in one list, ordered by hit count and then by seed
        // flag, both descending.
        return SQLUtils.execute( dataSource, connection -> {
            final String sql = "SELECT "
                    + "  HOST_NAME, PREFIX, SUFFIX, HIT_COUNT, SEED_DATA, VALID, SUGGESTION, "
                    + "  FIRST_INVALID_DATE, LAST_INVALID_DATE, LAST_VALID_DATE"
                    + " FROM " + tableName
                    + " ORDER BY HIT_COUNT DESC, SEED_DATA DESC";
            try (final SQLStmt stmt = new SQLStmt( connection, sql )) {
                // Rows are fetched from the driver in batches of 100 while the list is built.
                stmt.setFetchSize( 100 );
                return stmt.queryList( this::mapHostNameRecord );
            }
        });
    }

    /**
     * Builds a record by hand from one row, giving neutral defaults for NULL columns instead of
     * relying on the DAO model's converters.
     */
    private HostNameRecord mapHostNameRecord( final SQLResultSet rs ) {
        final HostNameRecord r = new HostNameRecord();

        r.setHostName( rs.getString("HOST_NAME") );
        r.setPrefix( rs.getString("PREFIX") );
        r.setSuffix( rs.getString("SUFFIX") );
        r.setSuggestion( rs.getString("SUGGESTION") );

        // A NULL HIT_COUNT becomes 0, so a row inserted without a count reads back as 0.
        long hitCount = rs.getLong("HIT_COUNT");
        if ( rs.wasNull() )
        {
            hitCount = 0L;
        }
        r.setHitCount( hitCount );

        // A NULL SEED_DATA reads as false.
        boolean seedData = rs.getBoolean("SEED_DATA");
        if ( rs.wasNull() )
        {
            seedData = false;
        }
        r.setSeedData( seedData );

        // The raw object is passed on so the converter can branch on whether the driver returned a
        // Boolean, a String or something else.
        final Object validObj = rs.getObject("VALID");
        r.setDomainValidity( DOMAIN_VALIDITY_CONVERTER.convertFromDB( validObj, DomainValidity.class));

        // Each timestamp is copied into a plain java.util.Date holding the same milliseconds, and
        // NULL stays null.
        final Timestamp firstInvalid = rs.getTimestamp("FIRST_INVALID_DATE");
        r.setFirstInvalidDate( firstInvalid == null ? null : new Date(firstInvalid.getTime()) );

        final Timestamp lastInvalid = rs.getTimestamp("LAST_INVALID_DATE");
        r.setLastInvalidDate( lastInvalid == null ? null : new Date(lastInvalid.getTime()) );

        final Timestamp lastValid = rs.getTimestamp("LAST_VALID_DATE");
        r.setLastValidDate( lastValid == null ? null : new Date(lastValid.getTime()) );

        return r;
    }

    // Persisting

    /**
     * Persists all of the given host name records in one transaction, mapping each to an UPSERT operation.
     *
     * And set the hit count to the specified host name record hit count, or 1 if it is not specified.
     */
    public void persist( final Collection<HostNameRecord> hostNameRecords ){
        // Writes the record's own hit count, and a count of 0 or below is stored as 1.
        persist( hostNameRecords, false );
    }

    /**
     * Persists all of the given host name records in one transaction, mapping each to an UPSERT operation.
     *
     * And increment the hit count of each existing host name records.
     */
    public void persistWithIncrement( final Collection<HostNameRecord> hostNameRecords ) {
        // Existing rows get their stored count raised by one, whatever the record holds, and new
        // rows start at 1.
        persist( hostNameRecords, true );
    }

    /**
     * Shared body of both public persist methods; the flag only changes how HIT_COUNT is written.
     */
    private void persist( final Collection<HostNameRecord> hostNameRecords, final boolean withIncrement ) {
        // PROPAGATION_REQUIRES_NEW runs the loop in its own transaction, suspending any
        // transaction already bound on this manager, even for an empty collection.
        final TransactionTemplate txTemplate = new TransactionTemplate(transactionManager, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
        
        txTemplate.execute( new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult( final TransactionStatus status ) {
                // The three maps are allocated once and cleared at the start of each iteration, so
                // no column from one record carries over into the next upsert.
                final Map<String, Object> onParams = new HashMap<>();
                final Map<String, Object> updateParams = new HashMap<>();
                final Map<String, Object> otherInsertParams = new HashMap<>();
                for (final HostNameRecord hostNameRecord : hostNameRecords ) {
                    onParams.clear();
                    onParams.put("HOST_NAME", hostNameRecord.getHostName());
                    updateParams.clear();
                    otherInsertParams.clear();
                    updateParams.put("PREFIX", hostNameRecord.getPrefix());
                    updateParams.put("SUFFIX", hostNameRecord.getSuffix());
                    updateParams.put("SEED_DATA", hostNameRecord.isSeedData());

                    // A null validity on a record throws NullPointerException inside the
                    // converter, which ends the loop and the transaction.
                    updateParams.put("VALID", DOMAIN_VALIDITY_CONVERTER.convertToDB(hostNameRecord.getDomainValidity()));
                    updateParams.put("SUGGESTION", hostNameRecord.getSuggestion());
                    
                    // Dates are turned into SQL timestamps before they reach the upsert helper.
                    updateParams.put("FIRST_INVALID_DATE", SqlTimestamp2UtilDateConverter.utilDate2SqlTimestamp(hostNameRecord.getFirstInvalidDate()));
                    updateParams.put("LAST_INVALID_DATE", SqlTimestamp2UtilDateConverter.utilDate2SqlTimestamp(hostNameRecord.getLastInvalidDate()));
                    updateParams.put("LAST_VALID_DATE", SqlTimestamp2UtilDateConverter.utilDate2SqlTimestamp(hostNameRecord.getLastValidDate()));

                    if (withIncrement) {
                        // A literal SQL expression, here EXT_EMAIL_DOMAINS.HIT_COUNT + 1, adds one
                        // to the stored value, and otherInsertParams supplies 1 for a row that
                        // does not exist yet.
                        updateParams.put( "HIT_COUNT", SimpleJdbcHelper.Literal.of(tableName + ".HIT_COUNT + 1") );
                        otherInsertParams.put( "HIT_COUNT", 1);
                    } else {
                        // Worked values: a hit count of 5 stays 5, while 0 or -3 become 1;
                        // otherInsertParams stays empty on this path.
                        final long hitCount = (hostNameRecord.getHitCount() > 0) ? hostNameRecord.getHitCount() :  1;
                        updateParams.put("HIT_COUNT", hitCount);
                    }                    

                    // Called once per record with the key map, the column map and the extra insert
                    // map; two records with the same host name simply produce two upserts on the
                    // same row, in collection order.
                    SimpleJdbcHelper.upsert(dataSource, tableName, onParams, updateParams, otherInsertParams);
                }
            }
        } );
    }

    /**
     * If the underlying external storage is not yet set up, sets it up.
     */
    public void maybeSetupStorage() {
        // Every exception from the check or the creation is wrapped in IllegalStateException, so a
        // caller does not have to handle SQLException.
        SQLUtils.execute( dataSource, connection -> {
            final DBMeta dbMeta = DBMeta.getMeta(connection);
            try {
                final DatabaseMetaData meta = connection.getMetaData();
                // The search is limited to the connection's current database and schema, so a
                // table of the same name elsewhere does not count.
                final String database = dbMeta.getDialect().getCurrentDatabase(connection);
                final String schema = dbMeta.getDialect().getCurrentSchema(connection);
                if ( !doesTableExist(meta, database, schema, tableName) ){
                    createHostTable( dataSource, dbMeta, meta );
                }
                return null;
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }

        });
    }
    
    /**
     * True when the metadata lists at least one TABLE matching the name; views and other object
     * types are ignored.
     */
    private boolean doesTableExist( final DatabaseMetaData meta, final String databaseName, final String schemaName, final String tableName ) throws SQLException {
        // The name is lower-cased only when the database reports lower-case identifiers, giving
        // ext_email_domains there; it is never upper-cased. It is a search pattern, so each
        // underscore in it matches any single character.
        try ( final ResultSet res = meta.getTables(databaseName, schemaName, meta.storesLowerCaseIdentifiers()?tableName.toLowerCase():tableName, new String[]{ "TABLE"} )) {
            return res.next();
        }
    }

    /**
     * Describes the table in a schema model and lets the DDL factory write and run the statements
     * for the data source's database type.
     */
    private void createHostTable( final DataSource dataSource, final DBMeta dbMeta, final DatabaseMetaData databaseMetadata ) throws SQLException {
        final DBSchema schema = new DBSchema();

        final DBTable dbTable = schema.addTable(tableName);
        // HOST_NAME is the only key column and is limited to 2000 characters.
        final DBColumn hostNameCol = dbTable.addColumn("HOST_NAME"); // VARCHAR (2000), NOT NULL
        hostNameCol.setMandatory( true );
        hostNameCol.setPhysicalDataType( PhysicalDataType.VARCHAR );
        hostNameCol.setLength( 2000 );

        // PREFIX and SUFFIX are mandatory, so a record without them cannot be inserted.
        final DBColumn prefixCol = dbTable.addColumn("PREFIX"); // VARCHAR (2)
        prefixCol.setMandatory( true );
        prefixCol.setPhysicalDataType( PhysicalDataType.VARCHAR );
        prefixCol.setLength( 2 );

        final DBColumn suffixCol = dbTable.addColumn("SUFFIX"); // VARCHAR (2)
        suffixCol.setMandatory( true );
        suffixCol.setPhysicalDataType( PhysicalDataType.VARCHAR );
        suffixCol.setLength( 2 );

        // Precision 38 with scale 0 holds whole numbers, which mapHostNameRecord reads as a long.
        final DBColumn hitCountCol = dbTable.addColumn("HIT_COUNT"); // NUMBER (38), NULL
        hitCountCol.setPhysicalDataType( PhysicalDataType.NUMBER );
        hitCountCol.setPrecision(38);
        hitCountCol.setScale(0);

        final DBColumn seedDataCol = dbTable.addColumn("SEED_DATA"); // BOOLEAN, NULL
        seedDataCol.setPhysicalDataType( PhysicalDataType.BOOLEAN );

        final DBColumn validCol = dbTable.addColumn("VALID"); // BOOLEAN, NULL
        validCol.setPhysicalDataType( PhysicalDataType.BOOLEAN );

        final DBColumn suggestionCol = dbTable.addColumn("SUGGESTION"); // VARCHAR (2000), NULL
        suggestionCol.setPhysicalDataType( PhysicalDataType.VARCHAR );
        suggestionCol.setLength( 2000 );

        final DBColumn firstInvalidDateCol = dbTable.addColumn("FIRST_INVALID_DATE"); // TIMESTAMP (6), NULL
        firstInvalidDateCol.setPhysicalDataType( PhysicalDataType.TIMESTAMP );
        firstInvalidDateCol.setPrecision(6);

        final DBColumn lastInvalidDateCol = dbTable.addColumn("LAST_INVALID_DATE"); // TIMESTAMP (6), NULL
        lastInvalidDateCol.setPhysicalDataType( PhysicalDataType.TIMESTAMP );
        lastInvalidDateCol.setPrecision(6);

        final DBColumn lastValidDateCol = dbTable.addColumn("LAST_VALID_DATE"); // TIMESTAMP (6), NULL
        lastValidDateCol.setPhysicalDataType( PhysicalDataType.TIMESTAMP );
        lastValidDateCol.setPrecision(6);

        // The key is named from the base name, giving EXT_PK_EMAIL_DOMAINS.
        dbTable.setPrimaryKey("EXT_PK_"+tableBaseName, new String[]{"HOST_NAME"});

        // Indexes EXT_IX_EMAIL_DOMAINS_SUFFIX and EXT_IX_EMAIL_DOMAINS_PREFIX support lookups on
        // either column.
        dbTable.addIndex("EXT_IX_"+tableBaseName+"_SUFFIX", new String[]{"SUFFIX"});
        dbTable.addIndex("EXT_IX_"+tableBaseName+"_PREFIX", new String[]{"PREFIX"});

        // Only SQL Server gets the extra function, and it is added to the same schema model so it
        // is created in the same DDL run as the table.
        if ( DBType.SQLSERVER == dbMeta.getDBType())
        {
            createLevenshteinFunction(schema, databaseMetadata);
        }

        // The statements depend on the data source's database type, and executeDDLStatements runs
        // them in the order the list gives.
        final List<DDLStatement> createDDLS = DBSchemaDDLFactory.forDataSource(dataSource)
                .buildCreateSchemaDDL(schema);

        DDLStatement.executeDDLStatements(dataSource, createDDLS);
    }
    
    /**
     * Adds the SEM_LEVENSHTEIN function to the schema model unless the metadata already lists a
     * function whose name contains SEM_LEVENSHTEIN.
     */
    private void createLevenshteinFunction( final DBSchema dbSchema, final DatabaseMetaData meta) throws SQLException{
        // Null catalog and schema search every catalog and schema, so a match in another schema
        // also stops the function from being added.
        try ( final ResultSet res = meta.getFunctions(null, null, "%SEM_LEVENSHTEIN%") ) {
            if (!(res.next())) {
                // Registered as FUNCTION source code, which DBSchemaDDLFactory turns into a create
                // statement alongside the table.
                final DBSourceCode sourceCode = dbSchema.addSourceCode("SEM_LEVENSHTEIN", IDBSourceCode.SourceCodeType.FUNCTION);

                // T-SQL scalar function taking two nvarchar(max) strings and returning an int or
                // NULL; it swaps them so the shorter comes first, trims matching trailing and
                // leading characters, then walks a single row of the distance table stored as
                // characters in @V0, giving up with NULL once the value passes @MAX, the longer
                // length.
                sourceCode.setCode(""+
                        "function SEM_LEVENSHTEIN (\n" +
                        "        @P_STRING nvarchar(max),\n" +
                        "        @P_STRING2 nvarchar(max)\n" +
                        "    )\n" +
                        "    RETURNS int\n" +
                        "    AS\n" +
                        "    BEGIN\n" +
                        "        DECLARE @D int = 0,\n" +
                        "                @V0 nvarchar(max),\n" +
                        "                @START int = 1,\n" +
                        "                @i int, @j int,\n" +
                        "                @DIAG int,\n" +
                        "                @LEFT int,\n" +
                        "                @C nchar,\n" +
                        "                @TEMPJ int,\n" +
                        "                @OFFSETJ int,\n" +
                        "                @ENDJ int,\n" +
                        "                @LEN1 int = datalength(@P_STRING) / datalength(left(left(@P_STRING, 1) + '.', 1)),\n" +
                        "                @LEN2 int = datalength(@P_STRING2) / datalength(left(left(@P_STRING2, 1) + '.', 1)),\n" +
                        "                @DIFF int,\n" +
                        "                @MAX int\n" +
                        "        IF (@LEN1 > @LEN2)\n" +
                        "        BEGIN\n" +
                        "            SELECT @V0 = @P_STRING, @i = @LEN1\n" +
                        "            SELECT @P_STRING = @P_STRING2, @LEN1 = @LEN2\n" +
                        "            SELECT @P_STRING2 = @V0, @LEN2 = @i\n" +
                        "        END\n" +
                        "        SELECT @MAX = @LEN2, @DIFF = @LEN2 - @LEN1\n" +
                        "        IF @DIFF > @MAX\n" +
                        "            RETURN NULL\n" +
                        "        WHILE(@LEN1 > 0 AND SUBSTRING(@P_STRING, @LEN1, 1) = SUBSTRING(@P_STRING2, @LEN2, 1))\n" +
                        "            SELECT @LEN1 = @LEN1 - 1, @LEN2 = @LEN2 - 1\n" +
                        "        IF (@LEN1 = 0)\n" +
                        "            RETURN CASE WHEN @LEN2 <= @MAX THEN @LEN2 ELSE NULL END\n" +
                        "        WHILE (@MAX < @LEN1 AND SUBSTRING(@P_STRING, @START, 1) = SUBSTRING(@P_STRING2, @START, 1))\n" +
                        "            SELECT @START = @START + 1\n" +
                        "        IF (@START > 1)\n" +
                        "        BEGIN\n" +
                        "            SELECT @P_STRING = @LEN1 - (@START - 1)\n" +
                        "                 , @LEN2 = @LEN2 - (@START - 1)\n" +
                        "            IF (@LEN1 <= 0) RETURN CASE WHEN @LEN2 <= @MAX THEN @LEN2 ELSE NULL END\n" +
                        "            SELECT @P_STRING = SUBSTRING(@P_STRING, @START, @LEN1)\n" +
                        "                 , @P_STRING2 = SUBSTRING(@P_STRING2, @START, @LEN2)\n" +
                        "        END\n" +
                        "        SELECT @V0 = '', @j = 1\n" +
                        "        WHILE (@j <= @LEN2)\n" +
                        "        BEGIN\n" +
                        "            SELECT @V0 = @V0 + NCHAR(CASE WHEN @j > @MAX THEN @MAX ELSE @j END)\n" +
                        "            SELECT @j = @j + 1\n" +
                        "        END\n" +
                        "        SELECT @OFFSETJ = @MAX - @DIFF\n" +
                        "             , @i = 1\n" +
                        "        WHILE (@i <= @LEN1)\n" +
                        "        BEGIN\n" +
                        "            SELECT @D = @i\n" +
                        "                 , @DIAG = @i - 1\n" +
                        "                 , @C = SUBSTRING(@P_STRING, @i, 1)\n" +
                        "                 , @j = CASE WHEN @i <= @OFFSETJ THEN 1 ELSE @i - @OFFSETJ END\n" +
                        "                 , @ENDJ = CASE WHEN @i + @MAX >= @LEN2 THEN @LEN2 ELSE @i + @MAX END\n" +
                        "            WHILE (@j <= @ENDJ)\n" +
                        "            BEGIN\n" +
                        "                SELECT @LEFT = UNICODE(SUBSTRING(@V0, @j, 1))\n" +
                        "                     , @TEMPJ = @j\n" +
                        "                SELECT @D =\n" +
                        "                    CASE WHEN (@C = SUBSTRING(@P_STRING2, @j, 1)) THEN @DIAG\n" +
                        "                         ELSE 1 + CASE WHEN @DIAG < @LEFT AND @DIAG < @D THEN @DIAG\n" +
                        "                                       WHEN @LEFT < @D THEN @LEFT\n" +
                        "                                       ELSE @D\n" +
                        "                                    END\n" +
                        "                    END\n" +
                        "                SELECT @V0 = STUFF(@V0, @TEMPJ, 1, NCHAR(@D))\n" +
                        "                     , @DIAG = @LEFT\n" +
                        "                     , @j = case when (@D > @MAX) AND (@TEMPJ = @i + @DIFF) then @ENDJ + 2 else @TEMPJ + 1 end\n" +
                        "            END\n" +
                        "            SELECT @i = CASE WHEN @j > @ENDJ + 1 THEN @LEN1 + 1 ELSE @i + 1 END\n" +
                        "        END\n" +
                        "        RETURN CASE WHEN @D <= @MAX THEN @D ELSE NULL END\n" +
                        "    END\n");
            }
        }
    }

    /**
     *  Remove all existing entries from the Email domain table.
     */
    public void cleanUp() {
        // Removes every row but keeps the table, its key, its indexes and any function created
        // with it.
        SQLUtils.execute( dataSource, connection -> {
            // The statement has no parameters, so an empty map is passed.
            SQLUtils.executeUpdate(connection, "delete from " + tableName, Collections.<String, Object> emptyMap());
            return null;
        } );
    }

    /**
     * Adds a mapping for a given property.
     *
     * @return the created DAOPropertyMapping
     */
    private DAOPropertyMapping addPropMapping( final DAOClassMapping daoClassMapping, final String propName, final String colName) {
        // Builds one property-to-column mapping, choosing a type converter from the declared Java
        // type of the field.
        final DAOPropertyMapping daoMapping = new DAOPropertyMapping();
        try {
            // The class is loaded again by name each time, and a missing class or field turns into
            // a RuntimeException.
            final Class<?> clazz = Class.forName( daoClassMapping.getClassName() );

            daoMapping.setClassName( daoClassMapping.getClassName() );
            daoMapping.setPropertyName( propName );
            daoMapping.setColumnName( colName );

            // getDeclaredField sees only fields declared on HostNameRecord itself, so the property
            // name must match a field there and not just a getter or an inherited field.
            final Class<?> propClazz = clazz.getDeclaredField(propName).getType();
            daoMapping.setPropertyTypeName(propClazz.getName());
            // Exact type matches only: Boolean and boolean use Varchar2BooleanConverter,
            // java.util.Date uses SqlTimestamp2UtilDateConverter, Long and long use
            // BigDecimal2LongConverter, and other types such as String get no converter.
            if ( propClazz.equals(Boolean.class) || propClazz.equals(boolean.class)) {
                daoMapping.setConverterClassName(Varchar2BooleanConverter.class.getName());
            } else if ( propClazz.equals(Date.class)) {
                // This converter transformed a javasql.Timestamp from Database to a java.util.Date
                daoMapping.setConverterClassName(SqlTimestamp2UtilDateConverter.class.getName());
            } else if ( propClazz.equals(Long.class) || propClazz.equals(long.class) ) {
                daoMapping.setConverterClassName(BigDecimal2LongConverter.class.getName());
            }
            // Every mapping starts insertable and updatable, and the constructor narrows it
            // afterwards where needed.
            daoMapping.setInsertable( true );
            daoMapping.setUpdatable( true );

            // The mapping is appended to the class mapping's property list, in the order the
            // constructor adds properties.
            final List<DAOPropertyMapping> mappings = daoClassMapping.getPropertyMappings();
            mappings.add( daoMapping );
        } catch (final ClassNotFoundException | NoSuchFieldException | SecurityException e) {
            throw new RuntimeException(e);
        }
        return daoMapping;
    }

    /**
     * @return the dao
     */
    public SQLDao getDao() {
        // Exposes the SQLDao built from the DAO model; the read and write methods here use direct
        // SQL rather than this DAO.
        return this.sqlDao;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        // Returns the prefixed name, EXT_EMAIL_DOMAINS, unless a subclass has reassigned the
        // field.
        return this.tableName;
    }

    /**
     * @return the dataSource
     */
    public DataSource getDataSource() {
        // Returns the same DataSource the DAO, the transaction manager and all queries here use.
        return this.dataSource;
    }
}
