package net.zenvano.unity.runtime;

import java.io.File;
import java.util.ArrayList;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import net.zenvano.unity.Loader;
import net.zenvano.unity.runtime.exceptions.PluginException;
import net.zenvano.unity.runtime.utils.InternalUtils;

/**
 * This class handles the compilation of Java plugin projects
 */
public final class PluginCompiler {
    
    /**
     * Compiles a Java-project to its bin folder
     * @param projectPath   the path to the java project
     * @param targetDir     the path to the project's target dir (bin)
     * @return true if the compilation was successful, false otherwise
     */
    public static boolean compileProject(File projectPath, File targetDir) {
        // Created before any check, so the folder exists even when compilation later fails.
        if (!targetDir.exists()) targetDir.mkdirs();
        
        String jdk_path, api_path, runtime_path;
        if (Loader.EDITOR) {
            jdk_path = InternalUtils.ROOT_DIR + "/JDK";
            api_path = InternalUtils.ROOT_DIR + "/JavaProjects/PluginAPI/dist/PluginAPI.jar";
            runtime_path = InternalUtils.ROOT_DIR + "/JavaProjects/Runtime/dist/Runtime.jar";
        } else {
            jdk_path = InternalUtils.ROOT_DIR + "/Data/Java/JDK";
            api_path = InternalUtils.ROOT_DIR + "/Data/Java/PluginAPI.jar";
            runtime_path = InternalUtils.ROOT_DIR + "/Data/Java/Runtime.jar";
        }
        
        // main folder with java files and resources
        if (!projectPath.exists() || !projectPath.isDirectory()) return false;
        
        // load classes and resources from the project folder
        ArrayList<File> files = new ArrayList<>();
        ArrayList<File> miscFiles = new ArrayList<>();
        getFiles(projectPath, files, miscFiles);
        
        String home = System.getProperty("java.home");
        System.out.println("JDK PATH: \""+ jdk_path +"\"");
        System.out.println("HOME PATH: \""+ home +"\"");
        
        // get current compiler
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Throws rather than returning false when the running Java has no system compiler.
        if (compiler == null) throw new PluginException("No Java compiler was found!");

        // build classpath for compilation
        File libs = new File(targetDir, "lib");
        String sc = InternalUtils.SystemUtils.isWindowsOS() ? ";" : ":"; // path separator dependent of operating system
        String classpath = api_path.replace("\\", "/");
        String directory = targetDir.getPath().replace("\\", "/");
        // Each .jar or .class file directly inside targetDir/lib is appended after the plugin API
        // jar. Subfolders are not searched. On Windows the result looks like
        // "…/PluginAPI.jar;…/lib/a.jar".
        if (libs.exists() && libs.isDirectory()) for (File lib : libs.listFiles()) {
            String name = lib.getName();
            if (lib.isFile() && (name.endsWith(".jar") || name.endsWith(".class"))) {
                if (classpath == null) classpath = ".";
                classpath = classpath + sc + lib.getAbsolutePath().replace("\\", "/");
            }
        }
        
        // fill Java options
        String [] fileArray = new String[files.size()+4];
        fileArray[0] = "-d";
        fileArray[1] = directory;
        fileArray[2] = "-classpath";
        fileArray[3] = classpath;
        System.out.println("   -classpath " + fileArray[3]);
        System.out.println("   -d " + fileArray[1]);
        for (int i=0; i < files.size(); i++) {
            fileArray[i+4] = files.get(i).getPath();
        }
        
        // run compiler
        int result = compiler.run(null, null, null, fileArray);
        if (result == 0) { // 0 for success
            System.out.println("Compiler result: " + result);
        } else {
            System.err.println("Compiler result: " + result);
        }
        if (result != 0) return false;
        
        // restore java home
        System.setProperty("java.home", home);
        
        // copy all resource files from the project folder to the target folder 
        if (!miscFiles.isEmpty()) {
            String projectFolder = projectPath.getPath();
            for (File f : miscFiles) {
                try {
                    // The target path is the file path with the project folder prefix cut off. For
                    // example, project "proj" and file "proj/res/a.png" give targetDir plus
                    // "/res/a.png". This relies on getFiles building every path from projectPath.
                    File newFile = new File(targetDir, f.getPath().substring(projectFolder.length()));
                    InternalUtils.FileUtils.copy(f, newFile);
                    System.out.println("create new file " + newFile.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
        
    /**
     * Get both .java and non-.java files
     * @param parent
     * @param javaFiles
     * @param miscFiles 
     */
    private static void getFiles(File parent, ArrayList<File> javaFiles, ArrayList<File> miscFiles) {
        // Directories are walked recursively. Files ending in ".java" become sources; everything
        // else goes to miscFiles when that list is given.
        if (parent.isDirectory()) {
            File [] files = parent.listFiles();
            for (File f : files) getFiles(f, javaFiles, miscFiles);
        } else if (parent.getName().endsWith(".java")) {
            javaFiles.add(parent);
        } else if (miscFiles != null) {
            miscFiles.add(parent);
        }
    }
    
}
