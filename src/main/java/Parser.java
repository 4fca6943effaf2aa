import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.WriteException;

/**
 * Class xu ly du lieu doc tu input file
 */
public class Parser{
    private String inputFile;
    private HashMap<String,HashMap<String,Vector<String>>>uimap;
    private HashMap<String,HashMap<String,Vector<String>>>datamap;

    /**
     * ham khoi tao
     * @param url,nhan tham so la url cua chuong trinh test
     * @param aClass,nhan tham so la class chua testcase
     */
    public Parser(String url,Class aClass){
        try{
            //xac dinh path cua data input
            String path =getPath(aClass);
            //remove bin/ o path
            path =  path.substring(0,path.length()-4);
            // Any slashes left in the url become subfolders under data/uimap/.
            url = parseUrl(url);
            String file =  path+"data/uimap/"+url+".xls";
            setInputFile(file);
            uimap = read();

            //doc file testdata
            Vector<String> testdata = uimap.containsKey("datamap") ? uimap.get("datamap").get("testdata") : null;
            if(testdata!=null&&!testdata.isEmpty()&&testdata.get(0).length()!=0){
                String datafile = getUI("datamap","testdata");
                file = path+datafile;
                setInputFile(file);
                datamap= read();

            }

        } catch (IOException ex) {
            Logger.getLogger(Parser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (WriteException ex) {
            Logger.getLogger(Parser.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    /**
     * ham chuyen doi dinh dang cua url
     * @param url, input parameter
     */
    public String parseUrl(String url){
        url=url.toLowerCase();
        url = url.replaceFirst("http://", "");
        url = url.replaceFirst("www.", "");
        return url;

    }
    /**
     * The name must be lowercase because read lowercases keys. A missing sheet or name throws, and
     * so does an empty value list.
     */
    public String getUI(String sheet,String name){
        HashMap<String,Vector<String>>rows = uimap.get(sheet);
        Vector<String> values = rows.get(name);

        return values.get(0);
    }
    /**
     * ham tra ve value dau tien cua key = name
     *
     * @param name
     */
    public String getData(String sheet,String name){
        HashMap<String,Vector<String>>rows = datamap.get(sheet);
        Vector<String> values = rows.get(name);
        return values.get(0);
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    public HashMap<String,HashMap<String,Vector<String>>> read() throws IOException, WriteException{

        HashMap<String,HashMap<String,Vector<String>>>map = new HashMap<String,HashMap<String,Vector<String>>>();


        File inputWorkbook= new File(inputFile);
        Workbook w;
        try {
            w = Workbook.getWorkbook(inputWorkbook);
            Sheet sheet=null;
            for (String s :  w.getSheetNames()){
                HashMap<String,Vector<String>>rows = new HashMap<String, Vector<String>>();
                sheet = w.getSheet(s);
                Cell cell1 = null;
                Cell cell2 = null;
                String key=null;
                // Row 0 and column 0 are skipped.
                for (int j = 1 ; j < sheet.getRows(); j++) {
                    Vector<String>list = new Vector<String>();
                    //cot 1 la key, cac cot sau la gia tri
                    for (int i = 1 ; i < sheet.getColumns();i++){
                        if(i>1){
                            cell2 =sheet.getCell(i,j);

                            list.add(cell2.getContents());

                        }
                        else if (i==1){
                            cell1 =sheet.getCell(i,j);
                            // Column 1 holds the key. If a key appears twice, the later row
                            // replaces the earlier one.
                            key = cell1.getContents().toLowerCase();
                        }

                    }
                    // Every row is stored, even one with no values.
                    rows.put(key, list);
                }
                map.put(s, rows);

            }
            w.close();

        } catch (BiffException e) {
            throw new IOException(e);
        }
        return map;
    }
    /**
     * ham doc cac sheet cua file environment, luu vao 1 hashmap
     *
     */


    public HashMap readEvironment() throws IOException, WriteException{


        HashMap<String,Vector<Vector<String>>>map = new HashMap<String,Vector<Vector<String>>>();


        File inputWorkbook= new File(inputFile);
        Workbook w;
        try {
            w = Workbook.getWorkbook(inputWorkbook);
            Sheet sheet=null;
            for (String s :  w.getSheetNames()){
                Vector<Vector<String>>rows = new Vector<Vector<String>>();
                sheet = w.getSheet(s);
                Cell cell = null;
                // Unlike read, column 1 is kept as the first value and rows are kept in order.
                for (int j = 1 ; j < sheet.getRows(); j++) {
                    Vector<String>list = new Vector<String>();
                    for (int i = 1 ; i < sheet.getColumns();i++){
                        cell = sheet.getCell(i, j);
                        list.add(cell.getContents());
                    }
                    rows.add(list);
                }
                map.put(s, rows);

            }
            w.close();

        } catch (BiffException e) {
            throw new IOException(e);
        }
        return map;
    }
    /**
     * ham xac dinh duong dan tuyet doi
     * @param aClass,nhan tham so la class chua testcase
     */
    public String getPath(Class aClass){
        // Finds the folder the class was loaded from. A class folder such as "/C:/proj/bin/"
        // becomes "C:/proj/bin/", which the constructor then cuts to "C:/proj/".
        ProtectionDomain protectionDomain = aClass.getProtectionDomain();
        CodeSource codeSource = protectionDomain.getCodeSource();
        URL classLocation = codeSource.getLocation( );
        String rawFilePath = classLocation.getFile();
        String result =null;
        try
        {
            result = URLDecoder.decode(rawFilePath,"UTF-8");
        }
        catch (Exception e)
        {
            result = rawFilePath;
        }
        // Drops the leading slash the URL form puts before a drive letter, and only there.
        result = result.replaceFirst("^/(?=[A-Za-z]:)", "");
        int i =result.lastIndexOf("/");
        // Keeps everything up to and including the last slash. For a folder location this is the
        // whole string.
        result =result.substring(0,i+1);


        return result;
    }




}
