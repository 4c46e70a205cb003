/*
 * Lists the archive database definitions of one type from t_cbs_archi_database, mapping each row
 * to an ArchiveDatabaseEntity by column name on the base route.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveDatabaseEntity;
import kd.bos.archive.repository.ArchiveDatabaseRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveDatabaseRepositoryImpl implements ArchiveDatabaseRepository {
    /**
     * One shared instance serves all callers; the class holds no other fields.
     */
    public static final ArchiveDatabaseRepositoryImpl instance = new ArchiveDatabaseRepositoryImpl();

    @Override
    public List<ArchiveDatabaseEntity> getDatabaseEntityList(String databaseType) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select fid, fnumber, fname, flogicsuffix, fdatabase, farchiveroute, fdatabase_type, fcreatetime, fmodifytime");
        sql.append(" from t_cbs_archi_database ");
        sql.append(" where fdatabase_type = ?");

        // Rows are matched on fdatabase_type exactly; an unknown type yields an empty list, not
        // null.
        return DB.query(DBRoute.base, sql.toString(), new Object[]{databaseType}, rs -> {
            List<ArchiveDatabaseEntity> databaseEntityList = new ArrayList<>(8);
            while (rs.next()) {
                ArchiveDatabaseEntity entity = new ArchiveDatabaseEntity();
                // The entity is added before its setters run, which works because the list holds
                // the same reference that the following lines fill in.
                databaseEntityList.add(entity);

                entity.setId(rs.getLong("fid"));
                entity.setName(rs.getString("fname"));
                entity.setLogicsuffix(rs.getString("flogicsuffix"));
                entity.setDatabase(rs.getString("fdatabase"));
                entity.setArchiveroute(rs.getString("farchiveroute"));
                entity.setDatabaseType(rs.getString("fdatabase_type"));
                entity.setCreatetime(rs.getTimestamp("fcreatetime"));
                entity.setModifytime(rs.getTimestamp("fmodifytime"));
            }

            return databaseEntityList;
        });
    }
}
