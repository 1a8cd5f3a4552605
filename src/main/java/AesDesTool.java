/*
 * Converts stored passwords between a DES form and an AES form whose text starts with aesFlag, in
 * the direction named by the first argument. main finds the install directory, requires the server
 * port to refuse connections, asks for confirmation, opens a log, checks the build number and
 * loads repository login data. It then runs five steps in a fixed order: RPUSER, DATASOURCE, the
 * infopw file, two configuration flags and the sql files. Repository access goes through JDBC or
 * through a generated shell script. A failing step undoes the earlier steps, chosen by a rollback
 * level, and exits; paths, login data and direction live in shared fields.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class AesDesTool {

    /**
     * Leading text of an AES value: an infopw line or repository value that starts with it counts
     * as AES, anything else as DES, and that test decides what each step skips or selects.
     */
    private static String aesFlag ="S";

    //INFOHOME 的系统属性名
    private String STR_INFOHOME_ENV = "INFOHOME";
    //提示输入INFO_HOME目录
    private String STR_INPUT_VIC= "Please enter the install location of Netcool/Reporter, enter exit to quit the installation \n";
    //输入的目录不存在
    private String STR_INPUT_AGAIN= "   directory does not exist \n";
    //无效的安装目录，
    private String STR_INVALID_MESSAGE= " is not a valid vic directory \n";
    //安装信息
    private static String STR_COMPLETED = "This setup process is completed.";
    //安装结束的信息
    private static  String STR_INSTALLATION_SUCCESS= "Install successfully!";

    /**
     * When false, debug() prints nothing; set it to true to see the intermediate values the
     * conversion steps and getConnection pass to debug().
     */
    private boolean debug = false; //打印调试信息
    private String STR_EXIT = "exit";

    /**
     * Becomes true only after createLogFile has redirected System.err to the log file, so the
     * System.err copies written by showProgress and the error handlers land in that file.
     */
    private static boolean bWLog = false; //是否写日志文件
    /**
     * Set by getDate and used as the prefix of every line copied into the log.
     */
    private static String strDate = null; //进度信息抬头的日期
    /**
     * Install directory with no trailing separator when typed in, set by checkVICPath; every file,
     * script and log path in this class is built from it.
     */
    private static String strVICPath = ""; // VIC路径
    private static String BUILD_NO = ""; //BULD_NO
    /**
     * Replaced in main by the platform's file.separator before the first path is built, so the "/"
     * default only stays when that property is missing.
     */
    private static String STR_SYSTEM_SEPE = "/"; //系统分割符
    /**
     * Chosen in processInitRepositoryInfo from dbtype and the OS; it selects JDBC or the
     * shell-script client for both reads and updates.
     */
    private boolean useJDBC = false; // 是否使用JDBC连接数据库
    private String dbtype = ""; // 数据库类型
    /**
     * Names the backup subdirectory vpatch_<value> that holds the log and the temporary shell
     * scripts, and appears in the failure message.
     */
    private static String STR_N_PATCHNUMBER="2.2.0.2_patch_aes";
    private static String STR_BACKUP_PATH = "backup"; // 备份目录

    /**
     * While true, a Sybase connection attempt in getConnection keeps prompting for host and port
     * until it succeeds; processInitRepositoryInfo sets it true for its test connection and the
     * later JDBC methods set it false so they do not prompt again.
     */
    private boolean isFirstForSybase = true;
    private String userId = ""; // 用户登录ID
    private String password = ""; // 用户登录密码
    /**
     * Third field of the decrypted infopw line; its meaning depends on dbtype (Oracle service,
     * ODBC source, DB2 alias, or a dotted name whose last part is the Sybase database).
     */
    private String connStr  = ""; // 数据库连接信息
    private String enterSybaseServer = "Please enter hostname or ip of sybase server, or enter exit to quit the program.\n";
    private String enterSybasePort = "Please enter port of sybase server, or enter exit to quit the program.\n";
    private String sybaseAgain = "  is not a valid configation. Please enter again:\n";

    /**
     * Filled from the prompts of checkSybaseServer and checkSybasePort and used only in the Sybase
     * JDBC URL.
     */
    private String sybaseserver = ""; // Sybase 服务器名
    private String sybasePort = ""; // Sybase Port
    /**
     * Set by getDate; forms the unique part of the log file name built in main.
     */
    private static String strTempDate = null; // 日志文件名字里的日期


    private static String STR_START_TO_AES = "Starting trans to AES.......";
    private static String STR_START_TO_DES = "Starting trans to DES.......";
    /**
     * Default server port, overwritten by initINT_PORT from Universal.conf and reset to this value
     * when that fails.
     */
    private int INT_PORT = 6889;
    /**
     * Rollback levels count how many conversion steps had finished when one failed: the first step
     * fails with DONT_ROLLBACK, the fifth with ROLLBACK_FOUR.
     */
    private static final int DONT_ROLLBACK = 0;
    private static final int ROLLBACK_ONE = 1;
    private static final int ROLLBACK_TWO = 2;
    private static final int ROLLBACK_THREE = 3;
    private static final int ROLLBACK_FOUR = 4;

    //初始化环境变量出错
    private static String STR_ERROR_INIT_TEMPLATES = "Error[init repository information]: ";

    private static String STR_ROLLBACK_CONF = "Starting rollback the conf files .......";
    //let all the Report Server shut down
    private static String STR_SHUTDOWN_SERVER = "Please exit all Reporter applications and then shut down Reporter Server.\n";
    private static String STR_RB = "Starting rollback .......";
    /**
     * Built once at class load from STR_N_PATCHNUMBER, so it points to the same vpatch_ directory
     * as the log file.
     */
    private static String STR_FAIL = "The setup process is not completed. \n"
            +"Please review the log file in the <Netcool/Reporter INFOHOME>/backup/vpatch_"
            +STR_N_PATCHNUMBER+" directory.";
    private static String STR_START_CONF = "Processing configuration file .......";
    private static String STR_START_SQL = "Processing sql file .......";

    /**
     * Set from the first argument in main and flipped by the rollback methods; the repository
     * reads also use it to keep only the values still to be converted.
     */
    private boolean isToAes = true; // true: toAES; false: toDES



    /**
     * Prints to standard output only, never to the log.
     */
    private void debug(String msg){
        if(debug){
            System.out.println(msg);
        }
    }




    /**
     * 打印进度信息。
     * @param strMessage
     */
    private void showProgress(String strMessage) {
        // Every progress line goes to standard output; once a log is open a copy with the date
        // prefix goes to System.err, which createLogFile pointed at the log file.
        System.out.println(strMessage);

        if (bWLog) {
            // write progress into log file
            System.err.println(strDate + strMessage);
        }
    }

    /**
     * Third step of the toAES run; isRollback is true when called from rollbackDurInstallToDES,
     * and then a failure only prints its message.
     */
    private void handleInfopwToAES(boolean isRollback){
        try{
            showProgress("Processing file:  infopw");
            String infopwStr = "";
            // The file holds one encrypted line; populateConnectString reads the same file to get
            // the repository login.
            File infopwFile = new File(strVICPath + STR_SYSTEM_SEPE+"server"+STR_SYSTEM_SEPE+"infopw");
            BufferedReader rdr = new BufferedReader(new FileReader(infopwFile));
                String currentLine = null;
                // Only the first line is read, and the file is later overwritten with just the
                // converted value, so any further lines are dropped.
                if ((currentLine = rdr.readLine()) != null) {
                    infopwStr = currentLine.trim();
                }
                rdr.close();

                debug("infopwStr1=="+infopwStr);
                //如果已经进行过DES->AES的修改，就不进行任何操作。
                if(infopwStr==null||infopwStr.startsWith(aesFlag)){
                    return;
                }
                //如果infopwStr是DES加密的形式
                infopwStr = Hex.desDecrypt(infopwStr);
                debug("infopwStr2=="+infopwStr);
                Aes_plus_C aes = new Aes_plus_C();
                infopwStr = aes.aesEncrypt(infopwStr);
                debug("infopwStr3=="+infopwStr);
               // Written with print, so the file ends without a newline; populateConnectString
               // reads it back with readLine, which accepts that.
               writeToFile(infopwFile, infopwStr);

        }catch (Exception e) {
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                HandleErrorToAES(STR_FAIL,ROLLBACK_TWO);
            }
        }
    }
    /**
     * Mirror of handleInfopwToAES: only an AES value is decrypted and written back in DES form; a
     * DES value is left as it is.
     */
    private void handleInfopwToDES(boolean isRollback){
        try{
            showProgress("Processing file:  infopw");
            String infopwStr = "";
            File infopwFile = new File(strVICPath + STR_SYSTEM_SEPE+"server"+STR_SYSTEM_SEPE+"infopw");
            BufferedReader rdr = new BufferedReader(new FileReader(infopwFile));
                String currentLine = null;
                if ((currentLine = rdr.readLine()) != null) {
                    infopwStr = currentLine.trim();
                }
                rdr.close();

                debug("infopwStr1=="+infopwStr);
                //如果不是AES加密的形式，就不进行任何操作。
                if(infopwStr==null||!infopwStr.startsWith(aesFlag)){
                    return;
                }
                //如果infopwStr是AES加密的形式
                Aes_plus_C aes = new Aes_plus_C();
                infopwStr = aes.aesDecrypt(infopwStr);
                debug("infopwStr2=="+infopwStr);
                infopwStr = Hex.encrypt(infopwStr);
                debug("infopwStr3=="+infopwStr);
               writeToFile(infopwFile, infopwStr);

        }catch (Exception e) {
            // During a rollback (isRollback true) the error is only printed, so the rollback goes
            // on with its remaining undo steps instead of exiting.
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                HandleErrorToDES(STR_FAIL,ROLLBACK_TWO);
            }
        }
    }

    /**
     * Sets the AES flag line in two configuration files; each spec string is "file!!line
     * prefix!!new line", split by processReplace, and the flag line is appended when missing.
     */
    private void handleConfToAES(boolean isRollback){
        try{
            String strReplace = "Universal.conf!!DOAES!!DOAES=true";//UniversalConf文件中导入DOAES标志
            processReplace(strReplace, true);//是AES标志
            strReplace = "websqlbr/admin/spacesql.cfg!!DO_AES!!DO_AES=1";//更新spacesql
            processReplace(strReplace, true);
        } catch (Exception e) {
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                // The two password steps and infopw already ran, so ROLLBACK_THREE undoes those
                // three.
                HandleErrorToAES(STR_FAIL,ROLLBACK_THREE);
            }
        }
    }

    /**
     * Fifth step: rewrites fixed values inside every entry of <home>/sql; the old and new lists
     * are matched by index, so both must stay the same length and in the same order.
     */
    private void handleSqlToAES(boolean isRollback){
        try{
            File sqlfileDir = new File(strVICPath + STR_SYSTEM_SEPE+"sql");
            File[] sqlfiles = sqlfileDir.listFiles();

            List oldlineList = new ArrayList();
            // The same four pairs appear swapped in handleSqlToDES, so the two directions undo
            // each other.
            oldlineList.add("93771D25011032BCB1C0B93C8AC7B7D5");
            oldlineList.add("59685045D3FE0C43");
            oldlineList.add("2D949183037CA3F5");
            // The fourth pair changes the last column of this datasource row from NULL to the text
            // 'S', the AES marker.
            oldlineList.add("1,'Reporter Datasource',NULL,0,'srds',NULL");
            List newlineList = new ArrayList();
            newlineList.add("Sc0a81600f2a8a79e6bff48a1a1647e71");
            newlineList.add("Sd498e4ff76e9d4193b192ba4004b95f4");
            newlineList.add("S035941aad5eae44b70e3a5adadbdab59");
            newlineList.add("1,'Reporter Datasource',NULL,0,'srds','S'");

            // listFiles returns null when the sql directory is missing, and then this loop throws
            // into the catch below; an entry that cannot be read as a file throws the same way.
            for(int i=0;i<sqlfiles.length;i++){
                replaceLine(sqlfiles[i],oldlineList,newlineList);
            }
        } catch (Exception e) {
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                // All four earlier steps ran, so ROLLBACK_FOUR undoes them.
                HandleErrorToAES(STR_FAIL,ROLLBACK_FOUR);
            }
        }
    }
    /**
     * Reverse of handleSqlToAES with the lists swapped; a failure undoes the four earlier toDES
     * steps through HandleErrorToDES.
     */
    private void handleSqlToDES(boolean isRollback){
        try{
            File sqlfileDir = new File(strVICPath + STR_SYSTEM_SEPE+"sql");
            File[] sqlfiles = sqlfileDir.listFiles();

            List oldlineList = new ArrayList();
            oldlineList.add("Sc0a81600f2a8a79e6bff48a1a1647e71");
            oldlineList.add("Sd498e4ff76e9d4193b192ba4004b95f4");
            oldlineList.add("S035941aad5eae44b70e3a5adadbdab59");
            oldlineList.add("1,'Reporter Datasource',NULL,0,'srds','S'");
            List newlineList = new ArrayList();
            newlineList.add("93771D25011032BCB1C0B93C8AC7B7D5");
            newlineList.add("59685045D3FE0C43");
            newlineList.add("2D949183037CA3F5");
            newlineList.add("1,'Reporter Datasource',NULL,0,'srds',NULL");

            for(int i=0;i<sqlfiles.length;i++){
                replaceLine(sqlfiles[i],oldlineList,newlineList);
            }
        } catch (Exception e) {
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                HandleErrorToDES(STR_FAIL,ROLLBACK_FOUR);
            }

        }
    }

    private void handleConfToDES(boolean isRollback){
        try{
            String strReplace = "Universal.conf!!DOAES!!DOAES=false";//UniversalConf文件中导入DOAES标志
            processReplace(strReplace, true);//改成DES标志
            strReplace = "websqlbr/admin/spacesql.cfg!!DO_AES!!DO_AES=0";//更新spacesql
            processReplace(strReplace, true);
        } catch (Exception e) {
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                HandleErrorToDES(STR_FAIL,ROLLBACK_THREE);
            }
        }
    }

    /**
     * Reads the file line by line and applies every pair to each line in list order, so a later
     * pair sees the result of an earlier one; the file is rewritten only if some line changed.
     */
    private void replaceLine(File file,List oldlineList,List newlineList) throws Exception{
        BufferedReader filebr = new BufferedReader(new FileReader(file));
        String currline = null;
        StringBuffer content = new StringBuffer();
        boolean hasReplace = false;
        while ((currline = filebr.readLine()) != null) {
            for (int i = 0; i < oldlineList.size(); i++) {
                String oldtmp = oldlineList.get(i).toString();
                String newtmp = newlineList.get(i).toString();
                if (currline.indexOf(oldtmp) != -1) {
                    // replaceAll reads the old text as a regular expression and the new text as a
                    // replacement pattern; the values used here hold no regex or '$' characters,
                    // so they match literally, and new pairs must keep it that way.
                    currline = currline.replaceAll(oldtmp, newtmp);
                    hasReplace = true;
                }
            }
            content.append(currline);
            // Each line is written back with a "\n", including the last, whatever line ending the
            // file had before.
            content.append("\n");
        }
        filebr.close();
        if (hasReplace) {
            showProgress(STR_START_SQL+"  "+file.getName());
            // append false overwrites the file with the rebuilt content.
            writeToFile(file,content.toString(),false);
        }


    }

     /**
      * 处理提取的字符信息(文件名 ！！ 查找的内容  ！！替换的内容)，读取文件，进行替换。
      * @param strReplace
      * @param toAdd
      * @throws Exception
      */
     private void processReplace(String strReplace, boolean toAdd) throws Exception {
         // Splits the spec at the two "!!" markers; for "Universal.conf!!DOAES!!DOAES=true" the
         // file is Universal.conf, the prefix DOAES and the new line DOAES=true. A spec lacking
         // either marker makes substring throw.
         String strFileName = strReplace.substring(0, strReplace.indexOf("!!"));
         // The file part may hold "/" such as websqlbr/admin/spacesql.cfg and is joined to the
         // install path as it stands.
         File ffrom = new File(strVICPath + STR_SYSTEM_SEPE+strFileName);
         strReplace = strReplace.substring(strReplace.indexOf("!!") + 2);
         String searchChar = strReplace.substring(0, strReplace.indexOf("!!"));
         String rePlaceChar = strReplace.substring(strReplace.indexOf("!!")
                 + 2);

         showProgress(STR_START_CONF+"  "+strFileName);

         Vector vecContent = new Vector();// 用来存储内容的vector
         BufferedReader filebr = new BufferedReader(new FileReader(strVICPath +STR_SYSTEM_SEPE+ strFileName));//文件读取路径

         String strContent = null;
         boolean bReplace = false;
         while ((strContent = filebr.readLine()) != null) {
             // The test is a plain startsWith on the untrimmed line, so an indented line does not
             // match while any line beginning with the prefix, such as a longer key, is replaced;
             // every matching line is replaced, not just the first.
             if (strContent.startsWith(searchChar)) {
                 strContent = rePlaceChar; // 读到要查找的行，整行替换
                 bReplace = true;
             }
             vecContent.add(strContent);
         }

         // 没有找到要替换的行，则添加到文件末
         if (!bReplace && toAdd) {
             vecContent.add(rePlaceChar);
         }
         filebr.close();
         // The input reader is closed before the file is rewritten from the collected lines.
         writeFile(ffrom, vecContent);
    }

     /**
      * 把用vector 读取的数据，放入到文件中
      * @param filename
      * @param vec
      */
     private void writeFile(File filename, Vector vec) throws Exception {

         // Overwrites the file; newLine uses the platform line separator, so line endings follow
         // the platform that runs the tool.
         FileWriter fout = new FileWriter(filename);
         BufferedWriter bw = new BufferedWriter(fout);
         for (int iwrite = 0; iwrite < vec.size(); iwrite++) {
             String strContent = vec.elementAt(iwrite) + "";
             bw.write(strContent);
             bw.newLine();
         }
         bw.close();
         fout.close();
     }

    /**
     * print adds no line break; with append false the file is truncated first.
     */
    private void writeToFile(File file,String content,boolean append) throws Exception{
        FileWriter fw=new FileWriter(file,append);
        PrintWriter pw = new PrintWriter(fw);
        pw.print(content);
        fw.close();
        pw.close();
    }

   /**
    * Shorthand for an overwrite.
    */
   private void writeToFile(File file,String content) throws Exception{
      writeToFile(file,content,false);
   }

   /**
    * Doubles single quotes for a SQL string literal: ab'c becomes 'ab''c'.
    */
   private String quoteLiteral(String value) {
      return "'" + value.replace("'", "''") + "'";
   }


    /**
     * First toAES step. The select returns only values without aesFlag (isToAes is true), with
     * NULL turned into ""; both lists stay aligned by index so each new value is paired with the
     * old one it replaces.
     */
    private void handleRppasswdToAES(boolean isRollback){
        try{
            String sql = "select RPPASSWD from RPUSER";
            List rppasswdListDES = getPasswdFromRepository(sql,"RPPASSWD");
            List rppasswdListReal = new ArrayList();
            List sqlList = new ArrayList();
            for(int i=0;i<rppasswdListDES.size();i++){
                debug("rppasswdDES==="+rppasswdListDES.get(i).toString());
                debug("rppasswdReal==="+Hex.desDecrypt(rppasswdListDES.get(i).toString()));
                rppasswdListReal.add(Hex.desDecrypt(rppasswdListDES.get(i).toString()));
            }
            Aes_plus_C aes = new Aes_plus_C();
            for(int i=0;i<rppasswdListReal.size();i++){
                String AESRppasswd = aes.aesEncrypt(rppasswdListReal.get(i).toString());
                String DESRppasswd = rppasswdListDES.get(i).toString();
                debug("AESRppasswd==="+AESRppasswd);
                // An empty value came from a NULL column, so the update matches on IS NULL instead
                // of on an empty string.
                if(DESRppasswd==null||DESRppasswd.trim().length()==0){
                    sqlList.add("update RPUSER set RPPASSWD = "+quoteLiteral(AESRppasswd)+" where RPPASSWD is NULL");
                }else{
                    // The update matches on the old value, so rows sharing one DES value are
                    // changed by a single statement; the repeat statement for a duplicate value
                    // then finds no row still holding it.
                    sqlList.add("update RPUSER set RPPASSWD = "+quoteLiteral(AESRppasswd)+" where RPPASSWD = "+quoteLiteral(DESRppasswd));
                }
                
            }
            // All updates go in one call; with JDBC they commit together at the end, except on
            // Sybase where each one commits at once.
            updateRepository(sqlList);

        }catch(Exception e){
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                // Nothing was changed before this first step, so DONT_ROLLBACK undoes nothing and
                // only the exit follows.
                HandleErrorToAES(STR_FAIL,DONT_ROLLBACK);
            }
        }
    }

    /**
     * Reverse of handleRppasswdToAES: only values carrying aesFlag are selected, decrypted and
     * written back in DES form.
     */
    private void handleRppasswdToDES(boolean isRollback){
        // Runs with isToAes false in the toDES run or during an AES rollback, so the select yields
        // only values starting with aesFlag.
        try{
            String sql = "select RPPASSWD from RPUSER";
            List rppasswdListAES = getPasswdFromRepository(sql,"RPPASSWD");
            List rppasswdListReal = new ArrayList();
            List sqlList = new ArrayList();
            Aes_plus_C aes = new Aes_plus_C();
            for(int i=0;i<rppasswdListAES.size();i++){
                debug("rppasswdDES==="+rppasswdListAES.get(i).toString());
                debug("rppasswdReal==="+aes.aesDecrypt(rppasswdListAES.get(i).toString()));
                rppasswdListReal.add(aes.aesDecrypt(rppasswdListAES.get(i).toString()));
            }

            for(int i=0;i<rppasswdListReal.size();i++){
                // Hex.encrypt produces the DES form that handleRppasswdToAES later reads back with
                // Hex.desDecrypt.
                String DESRppasswd = Hex.encrypt(rppasswdListReal.get(i).toString());
                String AESRppasswd = rppasswdListAES.get(i).toString();
                debug("AESRppasswd==="+AESRppasswd);
                if(AESRppasswd==null||AESRppasswd.trim().length()==0){
                    sqlList.add("update RPUSER set RPPASSWD = "+quoteLiteral(DESRppasswd)+" where RPPASSWD is NULL");
                }else{
                    sqlList.add("update RPUSER set RPPASSWD = "+quoteLiteral(DESRppasswd)+" where RPPASSWD = "+quoteLiteral(AESRppasswd));
                }
            }
            updateRepository(sqlList);
        }catch(Exception e){
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                HandleErrorToDES(STR_FAIL,DONT_ROLLBACK);
            }
        }
    }

   /**
     * 执行SQL更新repository，按配置使用JDBC或C驱动。
     *
     */
    private void updateRepository(List sqlList) throws Exception {
        // useJDBC was fixed in processInitRepositoryInfo, so reads and updates in one run take the
        // same path.
        if (useJDBC) {
            updateRepositoryUseJDBC(sqlList);
        } else {
            updateRepositoryUseCDriverOnUnix(sqlList);
        }
    }

    private void updateRepositoryUseJDBC(List sqlList) throws Exception {
        Connection conn = null;
        Statement stmt = null;

        boolean err = false;
        try {
            showProgress("Starting update repository .......");

            // Cleared so getConnection does not start the Sybase host and port prompt loop again
            // for this update.
            isFirstForSybase = false;
            conn = getConnection();
            stmt = conn.createStatement();
            for (int i = 0; i < sqlList.size(); i++) {
                String sql = sqlList.get(i).toString();
                    stmt.execute(sql);
                    showProgress("Executing sql: " + sql);
                    // On Sybase each statement commits at once, so the rollback in the finally
                    // block only undoes statements after the last commit.
                    if (isSybase(dbtype)) {
                        conn.commit();
                        showProgress("Commiting sql for Sysbase: " + sql);
                    }
            }
        } catch (Exception e) {
            err = true;
            e.printStackTrace();
            showProgress("Updating repository error: [" + e.getMessage()+"]");
            // Rethrown with the message only; the calling step prints it and starts its rollback.
            throw new Exception(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    if (err) {
                        showProgress("System rollback");
                        conn.rollback();
                    } else {
                        // Autocommit is off (set in getConnection), so this commit makes all the
                        // updates of the list visible together.
                        conn.commit();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    conn.close();
                }
            } catch (Exception eSQL) {
                eSQL.printStackTrace();
            }
        }

    }


    /**
     * Builds the JDBC URL from dbtype and connStr, opens the connection with the fields userId and
     * password, and turns autocommit off; every failure is rethrown as a plain Exception carrying
     * the message.
     */
    private Connection getConnection() throws Exception {
        Connection conn = null;
        String url = "";

        String str = "";
        try {

            if (connStr != null) {
                str = connStr;
            }

            debug("dbtype=" + dbtype + " userid=" +userId+
                          " password=" + password +
                          " connect string=" + str);


            //如果是ORACLE
            if (isOracle(dbtype)) {
                Class.forName("oracle.jdbc.OracleDriver");
                // For dbtype oracle the URL uses the OCI client; the inner catch below retries
                // with oci8 if this one fails to connect.
                url = "jdbc:oracle:oci:@" + str;
            }
            //如果是MSSQL
            else if (isMSSQL(dbtype)) {
                // isMSSQL needs Windows and an "odbc" dbtype; the same dbtype on another OS goes
                // to the shell-script client instead.
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
                url = "jdbc:odbc:" + str;

            }  else if (isSybase(dbtype)) { //如果是SYBASE
                // The database name is the part of connStr after its last dot: "srv.repdb" gives
                // "repdb", and a value without a dot is used whole.
                int iindex = str.lastIndexOf(".");
                String strServerName = str;
                if (iindex != -1) {
                    strServerName = str.substring(iindex + 1);
                }
                Class.forName("com.sybase.jdbc2.jdbc.SybDriver");
                url = "jdbc:sybase:Tds:" + sybaseserver+":"+sybasePort + "/"
                        + strServerName;
                // Only while isFirstForSybase is true: each failed attempt prompts again through
                // checkSybaseAgain, so the loop ends on a successful connection or when the user
                // enters exit.
                if (isFirstForSybase) {
                    while (true) {
                        try {
                            String strOS = System.getProperty("os.name");
                            if (strOS != null) {
                                strOS = strOS.toUpperCase();
                            } else {
                                strOS = "";
                            }
                            // On an OS whose name contains "HP" the URL gets a charset converter
                            // parameter for the Sybase driver.
                            if (strOS.indexOf("HP") != -1) {
                                url = "jdbc:sybase:Tds:" + sybaseserver+":"+ sybasePort+ "/"
                                        + strServerName + "?CHARSET_CONVERTER_CLASS=com.sybase.jdbc2.utils.TruncationConverter";
                            } else {
                                url = "jdbc:sybase:Tds:" + sybaseserver+":"+ sybasePort+ "/"
                                     + strServerName;
                            }

                            conn = DriverManager.getConnection(url,
                                                               userId,
                                                               password);
                            debug("[URL----]---" + url);

                        } catch (Exception eConnection) {

                        }
                        if (conn != null) {
                            break;
                        }
                        checkSybaseAgain();
                    }
                }

                // The URL is rebuilt here too, so the later connect below has it when the prompt
                // loop was skipped.
                String strOS = System.getProperty("os.name");
                if (strOS != null) {
                    strOS = strOS.toUpperCase();
                } else {
                    strOS = "";
                }
                if (strOS.indexOf("HP") != -1) {
                    url = "jdbc:sybase:Tds:" + sybaseserver+":"+ sybasePort+ "/"
                            + strServerName +
                            "?CHARSET_CONVERTER_CLASS=com.sybase.jdbc2.utils.TruncationConverter";
                } else {
                    url = "jdbc:sybase:Tds:" + sybaseserver+":"+ sybasePort+ "/"
                         + strServerName;
                }

            }else if (isDB2(dbtype)) {
               // For DB2 the driver class is loaded and instantiated; a dbtype matching none of
               // these branches leaves url empty and the connect below fails.
               Class.forName("COM.ibm.db2.jdbc.app.DB2Driver").newInstance();
                url = "jdbc:db2:" + str;
            }
            debug("Url=" + url);
            try {
                // conn is already set only when the Sybase prompt loop connected.
                if (conn == null) {
                    conn = DriverManager.getConnection(url, userId, password);
                }
            } catch (Exception eConnection) {
                debug("Exception on connection. Message="
                              + eConnection.getMessage() +
                              ". Retry other connection string.");

                // Oracle 用 oci 连接失败时，改用 oci8 重试
                if (isOracle(dbtype)) {
                    // Second try for Oracle with the oci8 prefix; other database types rethrow the
                    // first error.
                    url = "jdbc:oracle:oci8:@" + str;
                    debug("Retry Url=" + url);
                    conn = DriverManager.getConnection(url, userId, password);

                } else {
                    throw new Exception(eConnection.getMessage());
                }
            }
            // The callers commit or roll back themselves.
            conn.setAutoCommit(false);

        } catch (ClassNotFoundException eNotFound) {
            debug(
                    "Exception on class not found connection. Retry on other drivers");
            // A missing driver class for Oracle is retried with the older oracle.jdbc.driver class
            // and the oci8 URL; other types report the error and rethrow.
            if (isOracle(dbtype)) {
                try {
                    Class.forName("oracle.jdbc.driver.OracleDriver");
                    url = "jdbc:oracle:oci8:@" + str;
                    conn = DriverManager.getConnection(url, userId, password);
                    conn.setAutoCommit(false);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showProgress("Connection error: " + ex.getMessage());
                    throw new Exception(ex.getMessage());
                }
            } else {

                showProgress("Connection error: " + eNotFound.getMessage());

                throw new Exception(eNotFound.getMessage());
            }
        } catch (Exception ex) {
            debug("Exception on connection");
            ex.printStackTrace();
            showProgress("Connection error: " + ex.getMessage());
            throw new Exception(ex.getMessage());
        }
        return conn;
    }

    /**
     * Writes a shell script into the backup directory, then runs it. The script feeds the
     * statements to the database client under $INFOHOME/bin through a quoted here-document that
     * ends at the "!" line, so the shell expands nothing in it.
     */
    private void updateRepositoryUseCDriverOnUnix(List sqlList) throws Exception {
       showProgress("Starting update repository .......");
       // useJDBC is false only for ODBC off Windows, DB2 off Windows and Oracle on AIX, HP-UX or
       // Solaris, so one of these three client names is chosen.
       String cdriverName = "";
       if(isODBC(dbtype)){
           cdriverName = "iodbconn";
       }else if(isDB2(dbtype)){
           cdriverName = "idb2conn";
       }else if(isOracle(dbtype)){
           cdriverName = "ioraconn";
       }

       // This is the directory createLogFile made in main, so the script file can be created
       // there.
       String backupPath = strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE;
       String fileName = "updateRepository.sh";
       File file = new File(backupPath+fileName);
       StringBuffer content = new StringBuffer();
       content.append("#!/bin/sh\n");
       content.append("$INFOHOME/bin/"+cdriverName+" <<'!'\n");
       content.append("connect "+userId+"/"+password+"@"+connStr+"\n");
       for(int i=0;i<sqlList.size();i++){
           String sql = sqlList.get(i).toString();
           showProgress("Executing sql: " + sql);
           // Each statement is followed by its own commit, so updates already run stay in place if
           // a later one fails.
           content.append("exec="+sql+"\n");
           content.append("exec=commit\n");
       }
       content.append("exit\n");
       content.append("!\n");

       // readable by its owner alone, as it holds the password
       file.createNewFile();
       file.setReadable(false, false);
       file.setReadable(true, true);
       writeToFile(file,content.toString());
       // Waits five seconds after writing, and again before running, before the script is used.
       Thread.sleep(5000);
       Process process = null;
       BufferedReader output = null;
       try {
       // chmod makes the script executable; an output line containing "cannot" counts as failure.
       // Only standard output is read.
       process = Runtime.getRuntime().exec("chmod 700 "+backupPath+fileName);
       output = new BufferedReader(new
             InputStreamReader(process.getInputStream()));
       String line = null;
       while ((line = output.readLine()) != null) {
       if (line.toLowerCase().indexOf("cannot") != -1) {
           throw new Exception("Update repository fail: " + line);
       }
       }
       output.close();
       process.destroy();

       Thread.sleep(5000);
       // Runs the script; any output line containing "fail" or "error", in any case, aborts with
       // that line as the message.
       process = Runtime.getRuntime().exec(backupPath+fileName);
       output = new BufferedReader(new
             InputStreamReader(process.getInputStream()));
       while ((line = output.readLine()) != null) {
           if (line.toLowerCase().indexOf("fail") != -1||
               line.toLowerCase().indexOf("error") != -1) {
               throw new Exception("Update repository fail: " + line);
         }
       }
       output.close();
       process.destroy();
       } finally {
           // also on failure, so the script with the password is not left behind
           if (output != null) {
               output.close();
           }
           if (process != null) {
               process.destroy();
           }
           if(file.exists()){
               file.delete();
           }
       }


   }
    /**
     * True when os.name contains "windows" in any case; a missing property counts as not Windows.
     */
    private boolean isNT() {
         String osName = System.getProperty("os.name");
         if (osName != null && osName.toLowerCase().indexOf("windows") != -1) {
             return true;
         } else {
             return false;
         }
     }
    /**
     * Shows the rejected host:port together with the retry message, clears both values, and
     * prompts for both again; only the server prompt carries the message.
     */
    private void checkSybaseAgain() throws Exception {
        String strSyab = sybaseserver + ":"+sybasePort+sybaseAgain;
        sybasePort = "";
        sybaseserver= "";
        checkSybaseServer(strSyab);
        checkSybasePort(null);
    }

    // one reader for all prompts, so lines it buffered are not lost between them
    private static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Prints the optional retry message and the prompt, then reads one trimmed line; typing exit
     * in any case ends the program at once.
     */
    private String readInput(String strInputAgain, String str_prompt) throws
            Exception {
        String strTempInput = null;

        if (strInputAgain != null) {
            showProgress(strInputAgain);
        }
        showProgress(str_prompt);
        strTempInput = stdin.readLine();
        strTempInput = strTempInput.trim();
        if (STR_EXIT.equalsIgnoreCase(strTempInput)) {
            exitSys();
        }
        return strTempInput;

    }

    /**
     * Exits with status -1, which a Unix shell sees as 255, without any rollback.
     */
    private void exitSys() {
        System.exit(-1);
    }
    /**
     * Prompts only for values still empty.
     */
    private void checkSybase() throws Exception {
        checkSybaseServer(null);
        checkSybasePort(null);
    }

    /**
     * A non-empty sybaseserver is kept, so the prompt appears only after the value was cleared or
     * never set.
     */
    private void checkSybaseServer(String strtemp) throws Exception {
        if (sybaseserver == null || sybaseserver.trim().length() == 0) {
            sybaseserver = readInput(strtemp, enterSybaseServer);
        }
    }

    private void checkSybasePort(String strtemp) throws Exception {
        if (sybasePort == null || sybasePort.trim().length() == 0) {
            sybasePort = readInput(strtemp, enterSybasePort);
        }

    }

    private boolean isOracle(String dbType){
        return "oracle".equalsIgnoreCase(dbType);
    }

    private boolean isSybase(String dbType){
        return "sybase".equalsIgnoreCase(dbType);
    }

    /**
     * The same "odbc" substring test as isODBC split by OS, so for any given dbtype at most one of
     * the two is true.
     */
    private boolean isMSSQL(String dbType){
        return isNT()&&dbType!=null&&dbType.toLowerCase().indexOf("odbc")!=-1;
    }

    private boolean isODBC(String dbType){
        return !isNT()&&dbType!=null&&dbType.toLowerCase().indexOf("odbc")!=-1;
    }

    private boolean isDB2(String dbType){
        return "DB2".equalsIgnoreCase(dbType);
    }



   /**
    * 从repository中获取数据
    * @param sql
    * @param colname
    * @return
    * @throws Exception
    */
   private List getPasswdFromRepository(String sql,String colname) throws Exception {
       // colname is needed only by the JDBC path; the script path finds the values in the client's
       // output.
       if (useJDBC) {
           return getPasswdFromRepositoryUseJDBC(sql,colname);
       } else {
           return getPasswdFromRepositoryUseCDriverOnUnix(sql);
       }
   }

   /**
    * Writes and runs a script like updateRepositoryUseCDriverOnUnix, but with a single sexec
    * select, and parses the values from the client's output.
    */
   private List getPasswdFromRepositoryUseCDriverOnUnix(String sql) throws Exception {
       String cdriverName = "";
       if(isODBC(dbtype)){
           cdriverName = "iodbconn";
       }else if(isDB2(dbtype)){
           cdriverName = "idb2conn";
       }else if(isOracle(dbtype)){
           cdriverName = "ioraconn";
       }

       String backupPath = strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE;
       String fileName = "formRepository.sh";
       File file = new File(backupPath+fileName);

       StringBuffer content = new StringBuffer();
       content.append("#!/bin/sh\n");
       content.append("$INFOHOME/bin/" + cdriverName + " <<'!'\n");
       content.append("connect " + userId + "/" + password + "@" + connStr +
                      "\n");
       content.append("sexec="+sql+"\n");
       content.append("exit\n");
       content.append("!\n");

       file.createNewFile();
       file.setReadable(false, false);
       file.setReadable(true, true);
       writeToFile(file,content.toString());

       Thread.sleep(5000);
       Process process = null;
       BufferedReader output = null;
       String rppasswdStr = "";
       try {
       showProgress("Executing sql: " + sql);
       process = Runtime.getRuntime().exec("chmod 700 "+backupPath+fileName);
       output = new BufferedReader(new
                                   InputStreamReader(process.getInputStream()));
       String line = null;
       while ((line = output.readLine()) != null) {
           if (line.toLowerCase().indexOf("cannot") != -1) {
               throw new Exception("Selecting repository fail: " + line);
           }
       }
       output.close();
       process.destroy();

       Thread.sleep(5000);
       process = Runtime.getRuntime().exec(backupPath+fileName);
       output = new BufferedReader(new
                               InputStreamReader(process.getInputStream()));
       while ((line = output.readLine()) != null) {
           // Only the last output line containing the "~|;" separator is kept, so all selected
           // values must come back on that one line.
           if (line.toLowerCase().indexOf("~|;") != -1) {
               rppasswdStr = line;
           }
           // A line containing "fail" aborts, and the finally block still removes the script.
           if (line.toLowerCase().indexOf("fail") != -1) {
               throw new Exception("Selecting repository fail: " + line);
           }
       }
       output.close();
       process.destroy();
       } finally {
           // also on failure, so the script with the password is not left behind
           if (output != null) {
               output.close();
           }
           if (process != null) {
               process.destroy();
           }
           if(file.exists()){
               file.delete();
           }
       }

       List passwdList = new ArrayList();
       // "Sa~|;12AB~|;" splits into "Sa" and "12AB", trailing empties dropped. If no line held the
       // separator, rppasswdStr stays "" and the split yields one empty value, which the toAES
       // direction keeps and turns into an IS NULL update.
       String[] tempStrs = rppasswdStr.split("~\\|;");
       for(int i=0;i<tempStrs.length;i++){
           String tmp = tempStrs[i];
           if(tmp==null){tmp="";}
           // The filter matches the JDBC path: toAES keeps values without aesFlag, toDES keeps
           // values with it.
           if(isToAes){
               if(!tmp.startsWith(aesFlag)){
                   passwdList.add(tmp);
               }
           }else{
               if(tmp.startsWith(aesFlag)){
                   passwdList.add(tmp);
               }
           }

       }
       return passwdList;
   }

   /**
    * Returns the column values still to be converted: for "Sab", "12AF" and NULL, toAES returns
    * "12AF" and "", while toDES returns "Sab".
    */
   private List getPasswdFromRepositoryUseJDBC(String sql,String colname) throws Exception {
       Connection conn = null;
       Statement stmt = null;
       ResultSet rs = null;
       List passwdList = new ArrayList();
       try {

           // Cleared so this read does not start the Sybase prompt loop.
           isFirstForSybase = false;
           conn = getConnection();
           stmt = conn.createStatement();
           rs = stmt.executeQuery(sql);
           showProgress("Executing sql: " + sql);
           String tmp = "";
           while (rs.next()) {

                tmp = rs.getString(colname);
                // NULL becomes "", which the update steps turn back into an IS NULL condition.
                if(tmp==null){tmp="";}
                if(isToAes){
                    if(!tmp.startsWith(aesFlag)){
                        passwdList.add(tmp);
                    }
                }else{
                    if(tmp.startsWith(aesFlag)){
                        passwdList.add(tmp);
                    }
                }
           }
       } catch (Exception e) {
           e.printStackTrace();
           showProgress("Selecting repository error: [" + e.getMessage()+"]");
           throw new Exception(e.getMessage());
       } finally {
           try {
               if (rs != null) {
                   rs.close();
               }
               if (stmt != null) {
                   stmt.close();
               }
               if (conn != null) {
                   conn.close();
               }
           } catch (Exception eSQL) {
               eSQL.printStackTrace();
           }

       }
       return passwdList;
   }

    /**
     * Same scheme as handleRppasswdToAES, applied to DATASOURCE.DBPASSWD. It runs second, so a
     * failure undoes the RPUSER step (ROLLBACK_ONE).
     */
    private void handleDbpasswdToAES(boolean isRollback){
        // Second toAES step; a failure here undoes the RPUSER step through ROLLBACK_ONE.
        try{
            String sql = "select DBPASSWD from DATASOURCE";
            List dbpasswdListDES = getPasswdFromRepository(sql,"DBPASSWD");
            List dbpasswdListReal = new ArrayList();
            List sqlList = new ArrayList();
            for(int i=0;i<dbpasswdListDES.size();i++){
                debug("dbpasswdDES==="+dbpasswdListDES.get(i).toString());
                debug("dbpasswdReal==="+Hex.desDecrypt(dbpasswdListDES.get(i).toString()));
                dbpasswdListReal.add(Hex.desDecrypt(dbpasswdListDES.get(i).toString()));
            }
            Aes_plus_C aes = new Aes_plus_C();
            for(int i=0;i<dbpasswdListReal.size();i++){
                String AESDbpasswd = aes.aesEncrypt(dbpasswdListReal.get(i).toString());
                String DESDbpasswd = dbpasswdListDES.get(i).toString();
                debug("AESDbpasswd==="+AESDbpasswd);
                if(DESDbpasswd==null||DESDbpasswd.trim().length()==0){
                    sqlList.add("update DATASOURCE set DBPASSWD = "+quoteLiteral(AESDbpasswd)+" where DBPASSWD is NULL");
                }else{
                    sqlList.add("update DATASOURCE set DBPASSWD = "+quoteLiteral(AESDbpasswd)+" where DBPASSWD = "+quoteLiteral(DESDbpasswd));
                }
                
            }
            updateRepository(sqlList);

        }catch(Exception e){
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                HandleErrorToAES(STR_FAIL,ROLLBACK_ONE);
            }
        }
    }

    /**
     * Reverse of handleDbpasswdToAES; the select keeps only AES values because isToAes is false at
     * this point.
     */
    private void handleDbpasswdToDES(boolean isRollback){
        try{
            String sql = "select DBPASSWD from DATASOURCE";
            List dbpasswdListAES = getPasswdFromRepository(sql,"DBPASSWD");
            List dbpasswdListReal = new ArrayList();
            List sqlList = new ArrayList();
            Aes_plus_C aes = new Aes_plus_C();
            for(int i=0;i<dbpasswdListAES.size();i++){
                debug("dbpasswdAES==="+dbpasswdListAES.get(i).toString());
                debug("dbpasswdReal==="+aes.aesDecrypt(dbpasswdListAES.get(i).toString()));
                dbpasswdListReal.add(aes.aesDecrypt(dbpasswdListAES.get(i).toString()));
            }

            for(int i=0;i<dbpasswdListReal.size();i++){
                String DESDbpasswd = Hex.encrypt(dbpasswdListReal.get(i).toString());
                String AESDbpasswd = dbpasswdListAES.get(i).toString();
                debug("DESDbpasswd==="+DESDbpasswd);
                if(AESDbpasswd==null||AESDbpasswd.trim().length()==0){
                    sqlList.add("update DATASOURCE set DBPASSWD = "+quoteLiteral(DESDbpasswd)+" where DBPASSWD is NULL");
                }else{
                    sqlList.add("update DATASOURCE set DBPASSWD = "+quoteLiteral(DESDbpasswd)+" where DBPASSWD = "+quoteLiteral(AESDbpasswd));
                }
            }
            updateRepository(sqlList);

        }catch (Exception e){
            showProgress(e.getLocalizedMessage());
            if (!isRollback) {
                showProgress(STR_RB);
                // RPUSER was already converted to DES, so ROLLBACK_ONE converts it back to AES
                // before the exit.
                HandleErrorToDES(STR_FAIL,ROLLBACK_ONE);
            }
        }
    }


    /**
        * 获取时间信息。
        *
        */
     private void getDate() {
        // One timestamp serves both formats: a bracketed year/month/day hour:minute with a tab for
        // log lines, and a compact yyyyMMdd_HHmm form for the log file name.
        Date date = new Date();
         SimpleDateFormat sdf = null;
         sdf = new SimpleDateFormat("[yyyy/MM/dd HH:mm]\t");
         strDate = sdf.format(date);
        sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
         strTempDate = sdf.format(date);

     }

    /**
     * Tries a TCP connection to the local host on the server port: a refused connection means no
     * server is listening and returns true, a successful one returns false, and other errors exit
     * through HandleError.
     */
    private boolean stopServer() {
         //解析Universal.conf to get INT_PORT
         initINT_PORT(strVICPath);

         Socket echoSocket = null;
         boolean isServerStop = false;
         String strError = "";
         try {
             // Opening the socket succeeds only while something listens on INT_PORT, so the socket
             // is closed at once and the method returns false.
             echoSocket = new Socket(InetAddress.getLocalHost(), INT_PORT);

         } catch (UnknownHostException e) {
             strError = "Error[stopServer:Unknown Host! ]: " + e.getLocalizedMessage();
             HandleError(strError, DONT_ROLLBACK);
         } catch (ConnectException e) {
           isServerStop = true;
         } catch (IOException e) {
             strError = "Error[stopServer:IOException]:  " + e.getLocalizedMessage();
             HandleError(strError, DONT_ROLLBACK);

         } finally {
             try {
                 if (echoSocket != null) {
                     echoSocket.close();
                 }
             } catch (IOException e) {
                 strError = "Error[stopServer:IOException]:  " + e.getLocalizedMessage();
                 HandleError(strError, DONT_ROLLBACK);
             }
         }

         return isServerStop;
     }

     /**
      * 读取Universal.conf 中的 infosrvport
      */

     private void initINT_PORT(String infohome) {

         // Takes the first line whose trimmed, lowercased text starts with "infosrvport=":
         // "InfoSrvPort= 7001" gives 7001.
         BufferedReader rdr = null;
         String infosrvPort = "";

         try {
             rdr = new BufferedReader(new FileReader(infohome +
                                                     STR_SYSTEM_SEPE +
                                                     "Universal.conf"));
             String currentLine = null;
             while ( (currentLine = rdr.readLine()) != null) {
               if (currentLine.trim().toLowerCase().startsWith("infosrvport=")) {
                   infosrvPort = currentLine.substring(currentLine.toLowerCase().
                          indexOf("infosrvport=") +
                          "infosrvport=".length()).trim();
                   break;
               }
             }
            rdr.close();
            //把得到的端口转换成数字
            INT_PORT = Integer.parseInt(infosrvPort);
         }
         catch (Exception e) {
             // A missing file, a missing line (value "") or a non-numeric value all fall back to
             // 6889.
             INT_PORT = 6889;
         }
     }

     /**
      * Prints and exits with no undo; used before any conversion step has run, and by stopServer.
      */
     private void HandleError(String strError, int rollbackLevel) {
        System.out.println(strError);
        if (bWLog) {
            //write error into log file
            System.err.println(strDate + strError);
        }
         exitSys();
     }

    /**
     * Undoes first, so rollback progress appears before the final error message and the exit.
     */
    private void HandleErrorToAES(String strError, int rollbackLevel) {
        rollbackDurInstallToAES(rollbackLevel);
        System.out.println(strError);
       if (bWLog) {
           //write error into log file
           System.err.println(strDate + strError);
       }
        exitSys();
    }

    private void HandleErrorToDES(String strError, int rollbackLevel) {
        rollbackDurInstallToDES(rollbackLevel);
        System.out.println(strError);
       if (bWLog) {
           //write error into log file
           System.err.println(strDate + strError);
       }
        exitSys();
    }

     /**
      * 回滚安装中的更改
      */
     private void rollbackDurInstallToAES(int rollbackLevel) {

         // Levels are compared with ==, not >=, so each branch names every earlier step itself.
         // The level counts how many steps of the toAES order in main had already run. Level one
         // undoes RPUSER; level four undoes RPUSER, DATASOURCE, infopw and the conf flags, but not
         // the sql files. Every undo call passes true, so a failure inside the rollback only
         // prints its message instead of starting another rollback and exit. The undo steps
         // select the values they convert back, so the selection turns to that direction.
         isToAes = false;
         if (rollbackLevel == ROLLBACK_ONE) {
             handleRppasswdToDES(true);
         }

         if (rollbackLevel == ROLLBACK_TWO) {
             handleRppasswdToDES(true);
             handleDbpasswdToDES(true);
         }


         if (rollbackLevel == ROLLBACK_THREE) {
             handleRppasswdToDES(true);
             handleDbpasswdToDES(true);
             handleInfopwToDES(true);
         }

         if (rollbackLevel == ROLLBACK_FOUR) {
             handleRppasswdToDES(true);
             handleDbpasswdToDES(true);
             handleInfopwToDES(true);
             handleConfToDES(true);
         }

     }
    /**
     * 回滚安装中的更改
     */
    private void rollbackDurInstallToDES(int rollbackLevel) {

        // The undo steps convert DES back to AES, so the repository reads must select values
        // without aesFlag again; the levels have the same meaning as in rollbackDurInstallToAES.
        isToAes = true;
        if (rollbackLevel == ROLLBACK_ONE) {
            handleRppasswdToAES(true);
        }

        if (rollbackLevel == ROLLBACK_TWO) {
            handleRppasswdToAES(true);
            handleDbpasswdToAES(true);
        }


        if (rollbackLevel == ROLLBACK_THREE) {
            handleRppasswdToAES(true);
            handleDbpasswdToAES(true);
            handleInfopwToAES(true);
        }

        if (rollbackLevel == ROLLBACK_FOUR) {
            handleRppasswdToAES(true);
            handleDbpasswdToAES(true);
            handleInfopwToAES(true);
            handleConfToAES(true);
        }

    }

     //检查安装目录是否有效

     private boolean checkValid(String strInstallpath,boolean bjrun) {
         // bjrun true checks the directory and its servlets subdirectory; false, as checkVICPath
         // passes, needs a Universal.conf file and a websqlbr/user directory.
         File fUniv = null;
         File fUser = null;

         if (bjrun) {
           fUniv = new File(strInstallpath);
           fUser = new File(strInstallpath+STR_SYSTEM_SEPE+"servlets");
           //Check file INFOHOME
           if (fUniv != null && fUniv.isDirectory()) {
               //Check directory "servlets"
               if (fUser != null && fUser.isDirectory()) {
                 return true;
               }
               else {
                 return false;
               }
           }
           else {
             return false;
           }
         }
         else {
           fUniv = new File(strInstallpath + STR_SYSTEM_SEPE + "Universal.conf");
           fUser = new File(strInstallpath + STR_SYSTEM_SEPE + "websqlbr" + STR_SYSTEM_SEPE +"user");

           //Check file "Universal.conf"
           if (fUniv != null && fUniv.isFile()) {
               //Check directory "user"
               if (fUser != null && fUser.isDirectory()) {
                   return true;
               } else {
                   return false;
               }
           } else {
               return false;
           }
         }
     }

     /**
      * Takes the INFOHOME Java system property if set, otherwise prompts; an invalid or missing
      * directory calls the method again with the reason shown above the prompt.
      */
     private void checkVICPath(String strInputAgain) throws Exception {

         //如果环境变量不为空
         if ((strVICPath = System.getProperty(STR_INFOHOME_ENV)) != null &&
             strVICPath.length() != 0) {

             // Clearing the property makes a repeat call after an invalid path prompt the user
             // instead of reusing the same value forever.
             System.setProperty(STR_INFOHOME_ENV, "");
         } else {
             //读入用户输入
             strVICPath = readInput(strInputAgain, STR_INPUT_VIC);
             // Only typed input loses one trailing separator: "/opt/app/" becomes "/opt/app".
             if (strVICPath != null && strVICPath.endsWith(STR_SYSTEM_SEPE)) {
                 strVICPath = strVICPath.substring(0,strVICPath.length() - 1);
             }
         }
         if (strVICPath != null) {
             File fVIC = new File(strVICPath);


             if (fVIC.isDirectory()) {
                 if (!checkValid(strVICPath, false)) {
                     // The message starts with the rejected path, such as "/opt/app is not a valid
                     // vic directory".
                     checkVICPath(strVICPath + STR_INVALID_MESSAGE);
                 }
             } else {
                 checkVICPath(strVICPath + STR_INPUT_AGAIN);
             }
         }
     }

    private void processConfirmContinuePatch() throws Exception {
        String prompt = "The install location of Netcool/Reporter is '"
                        + strVICPath + "',\n do you want to continue? (Y/N default is Y).";
        String strContinue = readInput(null, prompt);
        // A blank first answer counts as Y; once the invalid-input loop has started, only Y or N
        // in any case ends it.
        if (strContinue != null && strContinue.trim().length() > 0) { // when enter "Y/N", default value is Y
            while(!strContinue.equalsIgnoreCase("Y") && !strContinue.equalsIgnoreCase("N")){
                strContinue = readInput("Invalid input!", prompt);
            }
        }

        if ("N".equalsIgnoreCase(strContinue)) {
            exitSys();

        }
    }

    private void processCheckBuildNo() throws Exception {
           // getBuildNo returns "" rather than null when no build line exists; then indexOf("_")
           // is -1, substring throws, and main's catch prints the error and exits.
           BUILD_NO = getBuildNo(strVICPath);
           if (BUILD_NO == null) {
               exitSys();
           }
           String bStr = BUILD_NO.substring(0, BUILD_NO.indexOf("_")).
                 replaceAll("\\.", "");
           debug("bStr==" + bStr);
           double bInt = Double.parseDouble(bStr);
           debug("bInt==" + bInt);
           if (bInt < 2202) { //when version is lower than 2.2.0.2
               showProgress(
                     "Version 2.2.0.2 or above is a must when running this tool.");
               exitSys();

           }
       }


       private String getBuildNo(String path) throws Exception {
           String buildNo = "";

           BufferedReader rdr = null;
           rdr = new BufferedReader(new FileReader(path + STR_SYSTEM_SEPE +
                                                   "Version.html"));

           String currentLine = null;
           while ( (currentLine = rdr.readLine()) != null) {
               if (currentLine.trim().toLowerCase().startsWith("build no")) {
                   buildNo = currentLine.substring(currentLine.toLowerCase().
                         indexOf(":") + ":".length()).trim();
               }
           }
           debug("BUILD_NO==" + buildNo);
           rdr.close();

           return buildNo;

       }


     /**
      * Creates the log's parent directory, which the temporary scripts also use, and points
      * System.err at the new file, so stack traces printed later in the run go there too.
      */
     private void createLogFile(String filename) {

         File file = new File(filename);
         File fDir = file.getParentFile();
         if(!fDir.exists()){
             fDir.mkdirs();
         }

         try {
             FileOutputStream fout = new FileOutputStream(file);
             PrintStream ps = new PrintStream(fout);
             System.setErr(ps);
             bWLog = true;
         } catch (Exception e) {
             // Without a log file, progress still goes to standard output and nothing is copied.
             bWLog = false;
         }

     }

   /**
    * First line of server/dbtype, untrimmed; a missing or empty file gives "Oracle".
    */
   private String getdbType(String infohome) {
       String type = null;
       try {
           BufferedReader rdr = new BufferedReader(new FileReader(infohome +
               STR_SYSTEM_SEPE + "server" + STR_SYSTEM_SEPE + "dbtype"));
           type = rdr.readLine();
           rdr.close();
       }
       catch (Exception e) {
           debug("Unable to retrieve dbtype: " + e.getMessage());
           debug("Use Oracle as default");
       }
       finally{
           if (type == null)type = "Oracle";
       }
       debug("type==" + type);
       return type;
   }

   private boolean isAIX() {
       String osName = System.getProperty("os.name");
       if (osName != null && osName.toLowerCase().indexOf("aix") != -1) {
           return true;
       }
       else {
           return false;
       }
   }

   private boolean isSolaris() {
       String osName = System.getProperty("os.name");
       // os.name contains "sun" on Solaris (SunOS).
       if (osName != null && osName.toLowerCase().indexOf("sun") != -1) {
           return true;
       }
       else {
           return false;
       }

   }

   private boolean isHPUX() {
       String osName = System.getProperty("os.name");
       if (osName != null && osName.toLowerCase().indexOf("hp") != -1) {
           return true;
       }
       else {
           return false;
       }

   }



   /**
    * Decrypts the first line of server/infopw (AES when it starts with aesFlag, DES otherwise) and
    * splits it on "|~": "u|~p|~c|~rest" gives userId u, password p and connStr c.
    */
   private HashMap populateConnectString(String infohome) throws Exception {

       String separator = "|~";
       HashMap hm = new HashMap();
       try {
           debug("Decoding infopw");
           BufferedReader rdr = new BufferedReader(new FileReader(infohome +
                   STR_SYSTEM_SEPE + "server" + STR_SYSTEM_SEPE + "infopw"));
           debug("reader");
           String line = rdr.readLine();
           rdr.close();

           String infopw = null;

           if(line==null){line="";}
           if(line.startsWith(aesFlag)){
               Aes_plus_C aes = new Aes_plus_C();
               infopw = aes.aesDecrypt(line);
           }else{
               infopw = Hex.desDecrypt(line);
           }




           debug("infopw=" + infopw);

           int idx = infopw.indexOf(separator);
           String userId = infopw.substring(0, idx);
           infopw = infopw.substring(idx + separator.length());

           idx = infopw.indexOf(separator);
           String password = infopw.substring(0, idx);
           infopw = infopw.substring(idx + separator.length());

           // A third separator is required after connStr; without it indexOf gives -1, substring
           // throws, and the exception is rethrown with its message.
           idx = infopw.indexOf(separator);
           String connStr = infopw.substring(0, idx);

           hm.put("userId", userId);
           hm.put("password", password);
           hm.put("connStr", connStr);
           return hm;
       }
       catch (Exception e) {
           debug("Unable to open the connection file: " + e.getMessage());
           throw new Exception(e.getMessage());
       }

   }


     /**
        * 初始化repository的信息。
      */
    private void processInitRepositoryInfo() {
        try {
            dbtype = getdbType(strVICPath);
              // ODBC、非Windows上的DB2、AIX/HP-UX/Solaris上的Oracle 使用C驱动，其他使用jdbc
              useJDBC =
                    (isODBC(dbtype)) ||
                    (!isNT() && isDB2(dbtype)) ||
                    (isAIX() || isHPUX() || isSolaris()) && isOracle(dbtype)
                      ? false : true;
            // The connection fields are filled before any repository access, since both the JDBC
            // and the script paths read them.
            HashMap hm = populateConnectString(strVICPath);
            userId = hm.get("userId").toString();
            password = hm.get("password").toString();
            connStr = hm.get("connStr").toString();
            if (useJDBC && isSybase(dbtype)) {
                checkSybase();
            }
            if (useJDBC) {

                // The test connection is the one place the Sybase prompt loop can run, so wrong
                // host or port values are fixed here before any conversion starts.
                isFirstForSybase = true;
                Connection conn = getConnection();

                if(conn !=null) {
                    conn.close();
                }
            }
        }
        catch (Exception e) {
            // No step has changed anything yet, so the error only prints and exits.
            HandleError(STR_ERROR_INIT_TEMPLATES + e.getLocalizedMessage(),
                        DONT_ROLLBACK);
        }
    }


    public static void main(String[] args) {
       AesDesTool adt = new AesDesTool();

       // The first argument selects the direction in any case; any other value exits before the
       // install is touched.
       String toFlag = args[0];
       if("toAES".equalsIgnoreCase(toFlag)){
         adt.isToAes=true;
       }else if ("toDES".equalsIgnoreCase(toFlag)){
          adt.isToAes=false;
       }else{
          adt.exitSys();
       }

        try{
            String strSepe = System.getProperty("file.separator"); //文件名的分割字符
            // Must come before checkVICPath and the other path building, since every path joins
            // parts with this separator.
            if(strSepe!=null) {STR_SYSTEM_SEPE=strSepe;}

            // Runs before createLogFile because the log file name uses strTempDate.
            adt.getDate(); //获取进度信息和日志文件名用的日期
            // The install path comes first because stopServer reads the port from its
            // Universal.conf.
            adt.checkVICPath(null);
            //显示提示服务器尚未关闭停止安装
             if(!adt.stopServer()){
               adt.HandleError(STR_SHUTDOWN_SERVER,DONT_ROLLBACK);
             }
            adt.processConfirmContinuePatch();
            // The log lands in backup/vpatch_<patch>/ under the install, the same directory the
            // repository scripts are written to.
            adt.createLogFile(strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+"backup_"+strTempDate+".log");
            adt.processCheckBuildNo();
            adt.processInitRepositoryInfo();
            // The step order sets the rollback levels: each step's failure undoes exactly the
            // steps listed before it here, and its exit stops the rest.
            if(adt.isToAes){
                adt.showProgress(STR_START_TO_AES);
                adt.handleRppasswdToAES(false);
                adt.handleDbpasswdToAES(false);
                adt.handleInfopwToAES(false);
                adt.handleConfToAES(false);
                adt.handleSqlToAES(false);
            }else{
                adt.showProgress(STR_START_TO_DES);
                adt.handleRppasswdToDES(false);
                adt.handleDbpasswdToDES(false);
                adt.handleInfopwToDES(false);
                adt.handleConfToDES(false);
                adt.handleSqlToDES(false);
            }


            // Reached only when no step failed, since a failing step exits inside its own error
            // handler.
            adt.showProgress(STR_COMPLETED);
            adt.showProgress(STR_INSTALLATION_SUCCESS);
        }catch(Exception e){
            e.printStackTrace();
            adt.showProgress(e.getLocalizedMessage());
            adt.exitSys();
        }
    }

}
