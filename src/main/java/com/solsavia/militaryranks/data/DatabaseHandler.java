/*
 * SQLite store for countries, departments and ranks, kept as three flat tables. CountryParser
 * writes them, and getAllAppData reads them back as nested countries, branches and ranks. open()
 * must be called before any insert, query or delete, because those use the database field it sets;
 * isOpen reports false until then. Every data method is synchronized on the handler, so the loader
 * thread and readers never run them at the same time. A version change drops all tables, and the
 * next XML load has to refill them.
 */
package com.solsavia.militaryranks.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper
{
    /**
     * Raising this runs onUpgrade on existing installs, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String DATABASE_NAME = "military_ranks.db";

    private static final String TABLE_RANKS = "ranks";

    private static final String TABLE_COUNTRIES = "countries";

    private static final String TABLE_DEPARTMENTS = "departments";

    /*
     * Military Rank keys
     */
    private static final String KEY_RANK_ABBRE = "rank_abbre";

    private static final String KEY_RANK_DEPARTMENT_CODE = "rank_department_code";

    private static final String KEY_RANK_DESCRIPTION = "rank_description";

    private static final String KEY_RANK_ICON = "rank_icon";

    private static final String KEY_RANK_NATO_CODE = "rank_bato_code";

    private static final String KEY_RANK_PAYGRADE = "rank_paygrade";

    private static final String KEY_RANK_PAY_PER_MONTH = "rank_pay_per_month";

    private static final String KEY_RANK_SECTION = "rank_section";

    private static final String KEY_RANK_TITLE = "rank_title";

    private static final String KEY_RANK_COUNTRY = "rank_country";

    private static final String KEY_RANK_BRANCH = "rank_branch";

    private static final String KEY_RANK_BRANCH_SUB = "rank_branch_sub";

    private static final String KEY_RANK_BRANCH_LOGO = "rank_branch_logo";

    private static final String KEY_RANK_MORE_INFO = "rank_more_info";

    private static final String KEY_RANK_COUNTRY_CODE = "rank_country_code";

    /*
     * Nation keys
     */
    private static final String KEY_COUNTRY_NAME = "country_name";

    private static final String KEY_COUNTRY_ARMNED = "country_armned_forces";

    private static final String KEY_COUNTRY_ICON = "country_icon";

    private static final String KEY_COUNTRY_SEAL = "country_seal";

    private static final String KEY_COUNTRY_BANNER = "country_banner";

    private static final String KEY_COUNTRY_CODE = "country_code";

    /*
     * Branch keys
     */
    private static final String KEY_DEPARTMENT_NAME = "department_name";

    private static final String KEY_DEPARTMENT_ICON = "department_icon";

    private static final String KEY_DEPARTMENT_NICK_NAME = "department_nick_name";

    private static final String KEY_DEPARTMENT_MORE_INFO = "department_more_info";

    private static final String KEY_DEPARTMENT_CODE_ = "department_code";

    private static final String KEY_DEPARTMENT_COUNTRY_CODE_ = "department_country_code";

    private Context mContext;

    /**
     * Null until open() sets it; every insert, query and delete uses it directly.
     */
    private SQLiteDatabase database;

    public DatabaseHandler(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Synchronized like the data methods, so the field is not replaced while another thread is
     * using it.
     */
    public synchronized void open() throws SQLException
    {
        // getWritableDatabase creates the file and runs onCreate or onUpgrade when needed, so the
        // first open after installing or raising the version can be slow.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Every column is TEXT, including the codes, which are inserted as ints and read back with
        // getInt. The getAll methods read columns by position, so the column order here must match
        // theirs.
        String CREATE_TABLE_RANKS = "CREATE TABLE " + TABLE_RANKS + "(" + KEY_RANK_ABBRE + " TEXT,"
                + KEY_RANK_DEPARTMENT_CODE + " TEXT," + KEY_RANK_DESCRIPTION + " TEXT,"
                + KEY_RANK_ICON + " TEXT," + KEY_RANK_NATO_CODE + " TEXT," + KEY_RANK_PAYGRADE
                + " TEXT," + KEY_RANK_PAY_PER_MONTH + " TEXT," + KEY_RANK_SECTION + " TEXT,"
                + KEY_RANK_TITLE + " TEXT," + KEY_RANK_COUNTRY + " TEXT," + KEY_RANK_BRANCH
                + " TEXT," + KEY_RANK_BRANCH_SUB + " TEXT," + KEY_RANK_BRANCH_LOGO + " TEXT,"
                + KEY_RANK_MORE_INFO + " TEXT," + KEY_RANK_COUNTRY_CODE + " TEXT" + ")";

        String CREATE_TABLE_DEPARTMENTS = "CREATE TABLE " + TABLE_DEPARTMENTS + "("
                + KEY_DEPARTMENT_NAME + " TEXT," + KEY_DEPARTMENT_CODE_ + " TEXT,"
                + KEY_DEPARTMENT_ICON + " TEXT," + KEY_DEPARTMENT_NICK_NAME + " TEXT,"
                + KEY_DEPARTMENT_MORE_INFO + " TEXT," + KEY_DEPARTMENT_COUNTRY_CODE_ + " TEXT"
                + ")";

        String CREATE_TABLE_COUNTRIES = "CREATE TABLE " + TABLE_COUNTRIES + "("
                + KEY_COUNTRY_NAME + " TEXT," + KEY_COUNTRY_BANNER + " TEXT," + KEY_COUNTRY_CODE
                + " TEXT," + KEY_COUNTRY_ICON + " TEXT," + KEY_COUNTRY_SEAL + " TEXT,"
                + KEY_COUNTRY_ARMNED + " TEXT" + ")";

        // The order of creation does not matter, since no table refers to another.
        db.execSQL(CREATE_TABLE_COUNTRIES);
        db.execSQL(CREATE_TABLE_RANKS);
        db.execSQL(CREATE_TABLE_DEPARTMENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The tables are dropped and recreated instead of migrated, so all rows are lost until
        // data is loaded again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RANKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEPARTMENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRIES);

        onCreate(db);
    }

    public synchronized boolean addRank(MilitaryRank rank)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_RANK_ABBRE, rank.abbre);
        // The int codes are stored as text under the column's TEXT affinity; getAllRanks turns
        // them back into ints with getInt.
        values.put(KEY_RANK_DEPARTMENT_CODE, rank.departmentCode);
        values.put(KEY_RANK_DESCRIPTION, rank.description);
        values.put(KEY_RANK_ICON, rank.iconpath);
        values.put(KEY_RANK_NATO_CODE, rank.natocode);
        values.put(KEY_RANK_PAYGRADE, rank.paygrade);
        values.put(KEY_RANK_PAY_PER_MONTH, rank.paypermonth);
        values.put(KEY_RANK_SECTION, rank.section);
        values.put(KEY_RANK_TITLE, rank.title);
        values.put(KEY_RANK_COUNTRY, rank.country);
        values.put(KEY_RANK_BRANCH, rank.branch);
        values.put(KEY_RANK_BRANCH_SUB, rank.branchsub);
        values.put(KEY_RANK_BRANCH_LOGO, rank.branchLogo);
        values.put(KEY_RANK_MORE_INFO, rank.moreInfo);
        values.put(KEY_RANK_COUNTRY_CODE, rank.countryCode);
        // insert returns -1 on failure, which gives false; a null field is stored as NULL.
        return database.insert(TABLE_RANKS, null, values) != -1;
    }

    public synchronized boolean addCountry(Country country)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_COUNTRY_NAME, country.title);
        values.put(KEY_COUNTRY_BANNER, country.bannerLink);
        values.put(KEY_COUNTRY_CODE, country.countryCode);
        values.put(KEY_COUNTRY_ICON, country.flaglink);
        values.put(KEY_COUNTRY_SEAL, country.sealLink);
        values.put(KEY_COUNTRY_ARMNED, country.armnedForces);
        // The parser ignores this result, so a failed insert just leaves a country missing.
        return database.insert(TABLE_COUNTRIES, null, values) != -1;
    }

    public synchronized boolean addDepartment(Branch department)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_DEPARTMENT_NAME, department.title);
        values.put(KEY_DEPARTMENT_CODE_, department.departmentCode);
        values.put(KEY_DEPARTMENT_ICON, department.iconpath);
        values.put(KEY_DEPARTMENT_NICK_NAME, department.subtitle);
        values.put(KEY_DEPARTMENT_MORE_INFO, department.moreInfo);
        values.put(KEY_DEPARTMENT_COUNTRY_CODE_, department.countryCode);

        // department_code and department_country_code are what getAllAppData later uses to place
        // this branch.
        return database.insert(TABLE_DEPARTMENTS, null, values) != -1;
    }

    /**
     * Reads by column position in onCreate order, from 0 for abbre up to 14 for country code. An
     * empty table leaves moveToFirst false, and an empty list is returned.
     */
    public synchronized ArrayList<MilitaryRank> getAllRanks()
    {
        String selectQuery = "SELECT  * FROM " + TABLE_RANKS;

        ArrayList<MilitaryRank> ranks = new ArrayList<MilitaryRank>();

        Cursor cursor = database.rawQuery(selectQuery, null);

        if ( cursor.moveToFirst() )
        {
            do
            {
                MilitaryRank newRank = new MilitaryRank();
                newRank.abbre = cursor.getString(0);
                newRank.departmentCode = cursor.getInt(1);
                newRank.description = cursor.getString(2);
                newRank.iconpath = cursor.getString(3);
                newRank.natocode = cursor.getString(4);
                newRank.paygrade = cursor.getString(5);
                newRank.paypermonth = cursor.getString(6);
                newRank.section = cursor.getString(7);
                newRank.title = cursor.getString(8);
                newRank.country = cursor.getString(9);
                newRank.branch = cursor.getString(10);
                newRank.branchsub = cursor.getString(11);
                newRank.branchLogo = cursor.getString(12);
                newRank.moreInfo = cursor.getString(13);
                newRank.countryCode = cursor.getInt(14);
                
                ranks.add(newRank);
            }
            while ( cursor.moveToNext() );
        }
        cursor.close();

        return ranks;
    }

    /**
     * Positions follow the departments table order: 0 name, 1 code, 2 icon, 3 nick name, 4 more
     * info, 5 country code.
     */
    public synchronized ArrayList<Branch> getAllDepartments()
    {
        String selectQuery = "SELECT  * FROM " + TABLE_DEPARTMENTS;

        ArrayList<Branch> departments = new ArrayList<Branch>();

        Cursor cursor = database.rawQuery(selectQuery, null);

        if ( cursor.moveToFirst() )
        {
            do
            {
                Branch newBranch = new Branch();
                newBranch.title = cursor.getString(0);
                newBranch.departmentCode = cursor.getInt(1);
                newBranch.iconpath = cursor.getString(2);
                newBranch.subtitle = cursor.getString(3);
                newBranch.moreInfo = cursor.getString(4);
                newBranch.countryCode = cursor.getInt(5);

                departments.add(newBranch);
            }
            while ( cursor.moveToNext() );
        }
        cursor.close();

        return departments;
    }

    /**
     * Positions follow the countries table order, which puts banner at 1 and code at 2, not the
     * order of the Country fields.
     */
    public synchronized ArrayList<Country> getAllCountries()
    {
        String selectQuery = "SELECT  * FROM " + TABLE_COUNTRIES;

        ArrayList<Country> countries = new ArrayList<Country>();

        Cursor cursor = database.rawQuery(selectQuery, null);

        if ( cursor.moveToFirst() )
        {
            do
            {
                Country newCountry = new Country();
                newCountry.title = cursor.getString(0);
                newCountry.bannerLink = cursor.getString(1);
                newCountry.countryCode = cursor.getInt(2);
                newCountry.flaglink = cursor.getString(3);
                newCountry.sealLink = cursor.getString(4);
                newCountry.armnedForces = cursor.getString(5);

                countries.add(newCountry);
            }
            while ( cursor.moveToNext() );
        }
        // The cursor is closed after the loop and before returning.
        cursor.close();

        return countries;
    }

    /**
     * Empties the rows but keeps the tables, so inserts can follow right away; the three deletes
     * are independent.
     */
    public synchronized void deleteAllTables()
    {
        deleteAllRanks();
        deleteAllCountries();
        deleteAllDepartments();
    }

    public synchronized void deleteAllCountries()
    {
        // The where clause "1" is true for every row, so every row is deleted.
        database.delete(TABLE_COUNTRIES, "1", new String[0]);
    }

    public synchronized void deleteAllRanks()
    {
        database.delete(TABLE_RANKS, "1", new String[0]);
    }

    public synchronized void deleteAllDepartments()
    {
        database.delete(TABLE_DEPARTMENTS, "1", new String[0]);
    }

    /**
     * Any exception, such as the field still being null before open(), gives false instead of
     * being thrown.
     */
    public synchronized boolean isOpen()
    {
        boolean result = false;
        try
        {
            result = database.isOpen();
        }
        catch ( Exception e )
        {}

        return result;
    }

    /**
     * Builds the tree by position, not by matching codes. Positions come from query order, since
     * no ORDER BY is used. A branch with countryCode 2 goes to the third country row returned. A
     * rank with countryCode 2 and departmentCode 1 goes to the second branch already attached to
     * that country. Branches are attached before ranks so those lists are filled when ranks are
     * placed.
     */
    public synchronized ArrayList<Country> getAllAppData()
    {
        ArrayList<Country> appData = getAllCountries();
        ArrayList<Branch> departments = getAllDepartments();
        ArrayList<MilitaryRank> ranks = getAllRanks();

        for ( int i = 0; i < departments.size(); i++ )
        {
            Branch branch = departments.get(i);
            int countryCode = branch.countryCode;
            // Codes outside the list are skipped, such as the default -1 or a countryCode of 5
            // when only three countries were read.
            if ( countryCode < 0 || countryCode >= appData.size() )
            {
                continue;
            }
            appData.get(countryCode).branches.add(branch);
        }

        for ( int i = 0; i < ranks.size(); i++ )
        {
            MilitaryRank rank = ranks.get(i);
            int countryCode = rank.countryCode;
            int departmentCode = rank.departmentCode;
            if ( countryCode < 0 || countryCode >= appData.size() )
            {
                continue;
            }
            ArrayList<Branch> branches = appData.get(countryCode).branches;
            // The check is against the branches attached to this country, so a rank whose branch
            // was skipped or comes later in the list is dropped.
            if ( departmentCode < 0 || departmentCode >= branches.size() )
            {
                continue;
            }
            branches.get(departmentCode).ranks.add(rank);
        }
        return appData;
    }

}
