/*
 * Reads a whitespace-separated course description and prints one HTML page of module tables to
 * standard output. main first tries to load a key-to-URL map into the static fields, then
 * Config.read hands a single Scanner down through Module, Topic, Segment and Lab readers, each
 * consuming its own tokens in order. Config.write then walks the same tree, extending a directory
 * path at each level so that every link is built relative to the course root. The static YouTube
 * fields must be assigned before any Segment.write runs.
 */
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * ModuleHTMLBuilder
 * Build an HTML web page for running a course with a modular organization
 */
public class ModuleHTMLBuilder {
    /**
     * Default course name, kept only until Config.read replaces it.
     */
    static final String tbd = "TBD";
    
    /**
     * Set by main before output starts; Segment.write unboxes it, so it has to be non-null by
     * then.
     */
    static Boolean hasYoutubeURLs;
    static Map<String, String> YouTubeURLs;
    
    /**
     * One material line from the input: a file name or URL, then the rest of that line as its
     * description.
     */
    public static class Materials {
        String fileName;
        String description;
    }  
    
    public static class Segment {
        String dueDate;
        double minutes;
        String flags;
        List<Materials> otherMaterials = new LinkedList<>();
        
        /**
         * Input is a due-date token, a number of minutes, and the rest of that line as flags. If
         * the flags contain "end", the segment has no material lines. Otherwise "fileName
         * description" lines are read until a lone "end" token, which is consumed here.
         */
        void read(Scanner inFile) {
            Materials materials = new Materials();
            dueDate = inFile.next();
            minutes = inFile.nextDouble();
            // nextLine after nextDouble returns the remainder of the same line, not the following
            // one.
            flags = inFile.nextLine().trim();
            if (!flags.contains("end")) {
                while (!"end".equals(materials.fileName = inFile.next())) {
                    materials.description = inFile.nextLine().trim();
                    otherMaterials.add(materials);                   
                    // A fresh object for each line, so every list entry is distinct.
                    materials = new Materials();
                }
            }
        }
        
        void write(PrintStream out, String path, String prefix, char c) {
            // The lookup key drops the first 8 characters of path and turns slashes into colons.
            // For example, path "12345678/M/T" with c 'B' gives "/M/T/LectureB", which becomes
            // ":M:T:LectureB". A path shorter than 8 characters is kept whole.
            String key = ((path.length() < 8 ? path : path.substring(8)) + "/Lecture" + c).replace("/",":");
            // Flags are matched as substrings, so "nl" anywhere in the flag text suppresses the
            // lecture link and "nt" suppresses the transcript link.
            String strSlideDeck  = flags.contains("nl") ? "None" : 
                    "<a href=\"" + path + "/Lecture" + c + "/Lecture" + c + ".html\">Lecture</a>";
            String strTranscript = flags.contains("nt") ? "None" : 
                    "<a href=\"" + path + "/Transcript"+c+".html\">Transcript</a>";
            // A YouTube URL only replaces a lecture link that would otherwise be written, never a
            // "None".
            if (hasYoutubeURLs && !strSlideDeck.equals("None") && YouTubeURLs.containsKey(key)){ // replace link to slide deck if there's a YouTube URL
                strSlideDeck = "<a href=\"" + YouTubeURLs.get(key) + "\">Lecture</a>";
            }
            // The first cell joins the prefix and letter, for example "Mod1:Intro:A". Minutes
            // print with one decimal, so 12 becomes "12.0 m".
            out.printf("        <tr>\n" +
                       "          <td>%s</td>\n" +
                       "          <td>%s</td>\n" +
                       "          <td>%.1f m</td>\n" +
                       "          <td>%s</td>\n" +
                       "          <td>%s</td>\n",
                    prefix+":"+c, dueDate, minutes, strSlideDeck, strTranscript);
            if (otherMaterials.isEmpty()) {
                out.println("          <td>None</td>");
            }
            else {
                out.printf("          <td>");
                for(Materials material : otherMaterials) {
                    // The "http" prefix also matches "https", so absolute URLs are written as
                    // given.
                    if (material.fileName.startsWith("http")){ // leave it URL alone
                        out.printf("<a href=\"%s\">%s</a><br/>", 
                                        material.fileName, material.description);                 
                    }
                    else { // prepend path for local file
                        out.printf("<a href=\"%s\">%s</a><br/>", 
                                        path + "/" + material.fileName, material.description);                     
                    }
                }                
                out.printf("</td>\n");
            }
            out.printf("        </tr>\n");  
        }
    } 
    
    /** 
     * Topic contains various lectures and other materials   
     */
    public static class Topic {
        String name;
        String dirName;
        int effort;
        List<Segment> segments = new LinkedList<>();
       
        /**
         * Input is the topic name, its directory and an integer effort. Each following "Segment"
         * keyword starts a new segment that reads its own tokens from the same scanner.
         */
        void read(Scanner inFile) {
            name = inFile.next();    // read topic name and other properties
            dirName = inFile.next();
            effort = inFile.nextInt();
            while (inFile.hasNext() && inFile.next().equals("Segment")) {
                segments.add(new Segment());
                segments.get(segments.size()-1).read(inFile);
            }     
        }

        void write(PrintStream out, String path, String moduleName) {
            // Segments are lettered in input order, so the third one gets 'C'.
            char segmentLetter = 'A';        
            out.printf("  <tr>\n    <td><h3>%s(%d)</h3></td>\n", name, effort);   // write topic and effort          
            // write table header
            out.printf("    <td>\n      <table>\n        <tr>\n          <th>Segment</th><th>Due</th>"
                       + "<th>ReadMins</th>          <th>Lecture</th><th>Transcript</th>"
                       + "          <th>Notes/Materials</th>\n        </tr>\n");            
            // write segments within topic
            for(Segment segment : segments) {
                // Segments resolve links under this topic's directory, and their label prefix is
                // "module:topic".
                segment.write(out, path + "/" + dirName, moduleName + ":" + name, segmentLetter++);
            }            
            out.println("      </table>\n    </td>\n  </tr>");
        }
    }
    
    /* Lab represents a module lab assignment and other related materials */
    public static class Lab {
        String name;
        String dirName;
        String dueDate;
        List<Materials> materials = new LinkedList<Materials>();
       
        /**
         * Input is the lab name, its directory and a due date, then "fileName description" lines
         * up to a lone "end" token.
         */
        void read(Scanner inFile) {
            Materials material = new Materials();
            name = inFile.next();
            dirName = inFile.next();
            dueDate = inFile.next();
            while (!"end".equals(material.fileName = inFile.next())) {
                material.description = inFile.nextLine().trim();
                materials.add(material);                   
                material = new Materials();
            }
        }

        /**
         * Unlike segment materials, every lab material is written as a path under path/dirName,
         * with no special case for http URLs.
         */
        void write(PrintStream out, String path) {
            out.printf("  <tr>\n    <td><h3>Lab %s</h3></td>\n", name);    // write assignment                 
            // write table header
            out.printf("    <td>\n      <table>\n        <tr>\n          <th>Spec</th><th>Due</th>"
                       + "<th>Materials</th>\n        </tr>\n"); 
            out.printf("        <tr>\n          <td><a href=\"%s/%s/%s\">Spec</a></td>", 
                    path, dirName, "Spec.html");   // write URL to lab spec
            out.printf("<td>%s</td><td>", dueDate);
            for(Materials material : materials) { // write list of links to lab materials
                out.printf("<a href=\"%s/%s/%s\">%s</a><br/>", 
                    path, dirName, material.fileName, material.description);
            }                
            out.print("</td>\n        </tr>\n      </table>\n    </td>\n  </tr>\n");
        }
    }  
    
    /** 
     * Module is one part of the overall course covering specific topic(s)
     * within a specific time frame
     */
    public static class Module {
        String name;
        String dirName;
        String ihsWorkbook;
        String ihsTeacher;
        List<Topic> topics  = new LinkedList<>();
        List<Lab> labs = new LinkedList<>();
       
        /**
         * Four header tokens come first. Then "Topic" and "Lab" keywords dispatch to their readers
         * until "end" or the end of input; any other token is skipped.
         */
        void read(Scanner inFile) {
            name = inFile.next();
            dirName = inFile.next();
            ihsWorkbook = inFile.next();
            ihsTeacher = inFile.next();
            String str;
            while (inFile.hasNext() && !(str = inFile.next()).equals("end")) {
                if (str.equals("Topic")) {
                    topics.add(new Topic());
                    topics.get(topics.size()-1).read(inFile);
                }
                else if (str.equals("Lab")) {
                    labs.add(new Lab());
                    labs.get(labs.size()-1).read(inFile);
                }
            }
        }

        void write(PrintStream out, String path) {
            // Only the local copy changes; the caller's path stays the same, so sibling modules
            // each start from the root directory.
            path += "/" + dirName;
            // write module banner
            out.printf("<div class=\"row\">\n<h2>Module: %s</h2>\n<h4></h4></div>\n<div class=\"row\">\n</div>\n", 
                    name);
            out.printf("<div class=\"row\">\n<table border=\"1\">\n" + 
                       "  <tr><th>Topic(Effort)</th><th>Segments</th></tr>\n");
            // Write each topic within module
            for(Topic topic : topics) {
                // The module name is passed down so that segment labels can be qualified by it.
                topic.write(out, path, name);
            }
            // Write each lab assignment within module
            for(Lab lab : labs) {
                lab.write(out, path);
            }
            out.printf("</table>\n</div>\n\n");
        }
    }
    
    /** 
     * Course contains list of modules covering the majority of course materials
     */
    public static class Config {
        String courseName = tbd;
        String rootDir;
        List<Module> modules = new LinkedList<Module>();
                
        /**
         * The first two whole lines are the course name and the root directory, so both may
         * contain spaces. After them, each "Module" keyword starts a module.
         */
        public void read(Scanner inFile) {
            courseName = inFile.nextLine().trim();    // read course name and root directory
            rootDir = inFile.nextLine().trim();
            while (inFile.hasNext() && inFile.next().equals("Module")) {
                modules.add(new Module());
                modules.get(modules.size()-1).read(inFile);
            }      
        }
        
        public void write(PrintStream out, int url2Root) {
            // A char array of url2Root NUL characters becomes that many "../" copies; for example,
            // 2 gives "../../", and 0 gives an empty prefix. A negative value throws when the
            // array is created.
            String relPath = new String(new char[url2Root]).replace("\0", "../"); // one "../" per directory level away from root
            out.printf("<!doctype html>\n" +
                       "<html class=\"no-js\" lang=\"en\">\n" +
                       "<head>\n" + 
                       "<meta charset=\"utf-8\"/>\n" +
                       "<link rel=\"stylesheet\" href=\"" + relPath + "css/foundation.css\" />\n" +
                       "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />\n" +
                       "  <title>Course Modules</title>\n" +
                       "<script src=\"" + relPath + "js/vendor/modernizr.js\"></script>\n" +
                       "<script src=\"" + relPath + "js/vendor/jquery.js\"></script>\n" +
                       "<script src=\"" + relPath + "js/foundation.min.js\"></script>\n" +
                       "</head>\n\n<body>\n");
            out.printf("<div class=\"row\">\n<h1>%s Module List</h1>\n</div>\n", this.courseName);
            for(Module module : modules) {
                // Every module's links start from the configured root directory.
                module.write(out, rootDir);
            }
            out.println("<script>$(document).foundation();</script></body></html>");
        }
   }    
    
    /**
     * Tokens are read in pairs, key then URL, until input ends; a repeated key keeps its last URL.
     * With an odd token count the final next() throws, and main treats that as having no URL file.
     */
    public static Map<String, String> readYoutubeURLs(Scanner inFile) {
        Map<String, String> map = new Hashtable<>();
        while (inFile.hasNext()) {
            map.put(inFile.next(), inFile.next());
        }
        return map;
    }
       
    /**
     * main program
     */
    public static void main(String[] args) {
        final String usage = "Usage: java ModuleHTMLBuilder <Config> [YouTubeURLs] [FoundationLevelAwayFromRoot]";
        Config config = new Config();
        int depth = 0;
        
        if (args.length == 0) {
            System.err.println(usage);
            System.exit(-1);
        }
        // The depth argument is read only when exactly three arguments are given; a non-numeric
        // value makes parseInt throw outside both try blocks.
        if (args.length == 3 && null != args[2]) {
            depth = Integer.parseInt(args[2]);
        }
        
        // Any failure here, including a missing second argument or an unreadable file, turns
        // YouTube substitution off instead of stopping the run.
        try { 
            YouTubeURLs = readYoutubeURLs(new Scanner(new FileReader(new File(args[1]))));
            hasYoutubeURLs = true;
        }
        catch (Exception e) {
            hasYoutubeURLs = false;
        } 
       
        // Errors go to standard output, the same stream as the HTML, after whatever part of the
        // page was already written.
        try{
            Scanner inFile = new Scanner(new FileReader(new File(args[0])));
            config.read(inFile);
            config.write(System.out, depth);            
        }
        catch(Exception e) {
            System.out.printf("Error processing files: %s\n", e.getMessage());
            e.printStackTrace();
        }
    }
}
