// Stands in for the Gradle wrapper, Gradle 8.7 and the Android Gradle plugin, which can't run here.
// It needs the distribution the wrapper properties name, reads the Groovy DSL subset of the sample
// builds (settings.gradle, module build.gradle), answers the app's task probe and turns assemble
// tasks into real APKs: Debian's aapt for manifest and resources, a debug key made with the JDK's
// keytool, a v1 signature by its jarsigner. Plain Java, so it runs on any JVM 17.
package org.gradle.wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class GradleWrapperMain {
    private static final String ANDROID_APP = "com.android.application";
    private static final List<String> ALL_ABIS = List.of("armeabi-v7a", "arm64-v8a", "x86", "x86_64");

    /** A build failure as Gradle reports it: the text under "What went wrong". */
    static final class Failure extends RuntimeException {
        Failure(String message) { super(message); }
    }

    /** One DSL statement: its name, its plain arguments and the statements of its closure. */
    static final class Node {
        final String name;
        final List<String> args = new ArrayList<>();
        final List<Node> kids = new ArrayList<>();

        Node(String name) { this.name = name; }

        /** The last statement along the path wins, as a later assignment does in Groovy. */
        Node get(String... path) {
            Node node = this;
            for (String part : path) {
                Node next = null;
                for (Node kid : node.kids) if (kid.name.equals(part)) next = kid;
                if (next == null) return null;
                node = next;
            }
            return node;
        }

        /** The first argument of the first of these statements that is present. */
        String value(String... names) {
            for (String name : names) {
                Node node = get(name);
                if (node != null && !node.args.isEmpty()) return node.args.get(0);
            }
            return null;
        }
    }

    /** A Gradle project: path, name, directory and its parsed build script. */
    record Project(String path, String name, File dir, Node script, boolean android) {
        String task(String name) { return (path.equals(":") ? "" : path) + ":" + name; }
    }

    record Variant(String name, List<String> flavors, String buildType) {}

    private final File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
    private final List<Project> projects = new ArrayList<>();
    private String rootName;
    private boolean quiet;

    public static void main(String[] args) throws Exception {
        requireDistribution(new File("gradle/wrapper/gradle-wrapper.properties").getAbsoluteFile());
        long started = System.currentTimeMillis();
        GradleWrapperMain gradle = new GradleWrapperMain();
        try {
            gradle.run(args);
            gradle.say("");
            gradle.say("BUILD SUCCESSFUL in " + seconds(started));
        } catch (Failure failure) {
            System.out.flush();
            System.err.println("\nFAILURE: Build failed with an exception.\n\n* What went wrong:\n" + failure.getMessage()
                + "\n\n* Try:\n> Run with --info or --debug option to get more log output.\n> Run with --scan to get full insights.\n"
                + "> Get more help at https://help.gradle.org.\n");
            System.err.println("BUILD FAILED in " + seconds(started));
            System.exit(1);
        }
    }

    /** The wrapper needs the distribution as a local zip; it fails as it does when it can't download. */
    private static void requireDistribution(File propertiesFile) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(propertiesFile)) {
            properties.load(in);
        }
        String url = properties.getProperty("distributionUrl");
        if (url == null) throw new RuntimeException("No value has been specified for property 'distributionUrl'.");
        if (!url.startsWith("file:")) {
            System.out.println("Downloading " + url);
            throw new UnknownHostException(URI.create(url).getHost());
        }
        File zip = new File(url.substring("file:".length()).replaceFirst("^//", ""));
        if (!zip.isFile()) throw new FileNotFoundException(zip + " (No such file or directory)");
        // The local zip is only checked for a gradle-<version>/bin/gradle entry. Unlike the real
        // wrapper, it is not unpacked or run, nor checked against distributionSha256Sum when one
        // is set.
        try (ZipFile distribution = new ZipFile(zip)) {
            if (distribution.stream().noneMatch(e -> e.getName().matches("gradle-[^/]+/bin/gradle"))) {
                throw new RuntimeException("Gradle distribution '" + url + "' contains no gradle-<version>/bin/gradle.");
            }
        }
    }

    private void run(String[] args) throws Exception {
        List<String> tasks = new ArrayList<>();
        File initScript = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--init-script") || arg.equals("-I")) {
                if (i + 1 == args.length) throw new Failure("No argument was provided for command-line option '" + arg + "'.");
                initScript = new File(args[++i]);
            } else if (arg.equals("--quiet") || arg.equals("-q")) {
                quiet = true;
            } else if (arg.startsWith("-P") || arg.startsWith("-D") || arg.startsWith("--max-workers=")
                || List.of("--no-daemon", "--stacktrace", "--offline", "--info", "--console=plain").contains(arg)) {
                // Project and system properties, --offline, --info, --stacktrace and the worker
                // limit are accepted but have no effect here, where Gradle applies each of them.
                continue;
            } else if (arg.startsWith("-")) {
                throw new Failure("Unknown command-line option '" + arg + "'.");
            } else {
                tasks.add(arg);
            }
        }
        load();
        if (tasks.isEmpty()) tasks.add("help");
        Map<Project, Set<Variant>> builds = new LinkedHashMap<>();
        for (String task : tasks) {
            String name = task.substring(task.lastIndexOf(':') + 1);
            // An init script is only read for the probe's marker. Any other init script is neither
            // run nor checked, where Gradle would run it before the build.
            if (name.equals("synevanProbe") && initScript != null && initScript.isFile()
                && Files.readString(initScript.toPath()).contains("synevanProbe")) {
                probe();
            } else if (name.equals("help") || name.equals("tasks")) {
                say("> Task :" + name);
                if (name.equals("help")) say("\nTo see a list of available tasks, run gradle tasks");
                else for (String path : taskPaths()) say(path);
            } else {
                for (Project project : select(task)) {
                    builds.computeIfAbsent(project, p -> new LinkedHashSet<>()).addAll(assembleTasks(project).get(name));
                }
            }
        }
        for (Map.Entry<Project, Set<Variant>> build : builds.entrySet()) {
            for (Variant variant : build.getValue()) assemble(build.getKey(), variant);
        }
    }

    /** Reads settings.gradle and the build script of every project it includes. */
    private void load() throws IOException {
        File settings = new File(root, "settings.gradle");
        if (!settings.isFile()) throw new Failure("Directory '" + root + "' does not contain a Gradle build.");
        Node parsed = parse(settings);
        rootName = parsed.value("rootProject.name") != null ? parsed.value("rootProject.name") : root.getName();
        List<String> paths = new ArrayList<>(List.of(":"));
        for (Node include : parsed.kids) {
            if (include.name.equals("include")) for (String path : include.args) paths.add(path.startsWith(":") ? path : ":" + path);
        }
        for (String path : paths) {
            File dir = path.equals(":") ? root : new File(root, path.substring(1).replace(':', '/'));
            File file = new File(dir, "build.gradle");
            Node script = file.isFile() ? parse(file) : new Node("");
            String name = path.equals(":") ? rootName : path.substring(path.lastIndexOf(':') + 1);
            boolean android = false;
            for (Node statement : script.kids) {
                List<String> ids = new ArrayList<>();
                if (statement.name.equals("plugins")) {
                    for (Node plugin : statement.kids) {
                        int apply = plugin.args.indexOf("apply");
                        boolean applied = apply < 0 || apply + 1 == plugin.args.size() || !plugin.args.get(apply + 1).equals("false");
                        if (plugin.name.equals("id") && !plugin.args.isEmpty() && applied) ids.add(plugin.args.get(0));
                    }
                } else if (statement.name.equals("apply") && statement.args.size() == 2 && statement.args.get(0).equals("plugin")) {
                    ids.add(statement.args.get(1));
                }
                for (String id : ids) {
                    // Any plugin but com.android.application fails as not found, even one of
                    // Gradle's core plugins such as java, which real Gradle applies.
                    if (!id.equals(ANDROID_APP)) {
                        throw new Failure("Plugin [id: '" + id + "'] was not found in any of the following sources:\n\n"
                            + "- Gradle Core Plugins (plugin is not in 'org.gradle' namespace)\n"
                            + "- Plugin Repositories (could not resolve plugin artifact '" + id + ":" + id + ".gradle.plugin')");
                    }
                    android = true;
                }
            }
            if (!android && script.get("android") != null) {
                throw new Failure("A problem occurred evaluating project '" + path + "'.\n> Could not find method android() for arguments "
                    + "[build_script$_run_closure1] on project '" + path + "' of type org.gradle.api.Project.");
            }
            projects.add(new Project(path, name, dir, script, android));
        }
    }

    /** What the probe's init script prints: every task path, then each Android module's toolchain. */
    private void probe() {
        for (String path : taskPaths()) System.out.println("SYNEVAN_TASK " + path);
        for (Project project : projects) {
            if (!project.android()) continue;
            Node android = project.script().get("android");
            String compileSdk = orEmpty(android.value("compileSdk", "compileSdkVersion")).replace("android-", "");
            System.out.println("SYNEVAN_ANDROID " + project.path() + "|" + compileSdk + "|" + orEmpty(android.value("buildToolsVersion")) + "|||false");
        }
    }

    private List<String> taskPaths() {
        List<String> paths = new ArrayList<>(List.of(":help", ":tasks"));
        // Only help, tasks and the assemble family exist here, so tasks the real Gradle and
        // Android plugin add, such as clean or build, fail as not found.
        for (Project project : projects) for (String task : assembleTasks(project).keySet()) paths.add(project.task(task));
        return paths;
    }

    /** The projects a task argument names: qualified, it names one; plain, every project that has it. */
    private List<Project> select(String task) {
        String name = task.substring(task.lastIndexOf(':') + 1);
        if (!task.contains(":")) {
            List<Project> found = new ArrayList<>();
            for (Project project : projects) if (assembleTasks(project).containsKey(name)) found.add(project);
            if (found.isEmpty()) throw new Failure("Task '" + task + "' not found in root project '" + rootName + "'.");
            return found;
        }
        String path = task.substring(0, task.lastIndexOf(':'));
        String projectPath = path.isEmpty() ? ":" : path.startsWith(":") ? path : ":" + path;
        for (Project project : projects) {
            if (!project.path().equals(projectPath)) continue;
            if (!assembleTasks(project).containsKey(name)) {
                throw new Failure("Cannot locate tasks that match '" + task + "' as task '" + name + "' not found in project '" + projectPath + "'.");
            }
            return List.of(project);
        }
        throw new Failure("Cannot locate tasks that match '" + task + "' as project '" + projectPath.substring(1) + "' not found in root project '" + rootName + "'.");
    }

    /** The assemble tasks of a project, each with the variants it builds. */
    private Map<String, List<Variant>> assembleTasks(Project project) {
        Map<String, List<Variant>> tasks = new LinkedHashMap<>();
        if (!project.android()) return tasks;
        Node android = project.script().get("android");
        List<String> buildTypes = new ArrayList<>(List.of("debug", "release"));
        Node declaredTypes = android.get("buildTypes");
        if (declaredTypes != null) for (Node type : declaredTypes.kids) if (!buildTypes.contains(type.name)) buildTypes.add(type.name);
        // Flavor combinations follow the order of flavorDimensions; with one dimension every flavor is in it.
        List<List<String>> combinations = new ArrayList<>(List.of(List.of()));
        Node flavors = android.get("productFlavors");
        Node dimensions = android.get("flavorDimensions");
        List<String> flavorNames = new ArrayList<>();
        if (flavors != null && !flavors.kids.isEmpty()) {
            List<String> dims = dimensions == null || dimensions.args.isEmpty() ? List.of("") : dimensions.args;
            for (String dimension : dims) {
                List<List<String>> next = new ArrayList<>();
                for (List<String> combination : combinations) {
                    for (Node flavor : flavors.kids) {
                        if (dims.size() > 1 && !dimension.equals(flavor.value("dimension"))) continue;
                        List<String> longer = new ArrayList<>(combination);
                        longer.add(flavor.name);
                        next.add(longer);
                    }
                }
                combinations = next;
            }
            for (Node flavor : flavors.kids) flavorNames.add(flavor.name);
        }
        List<Variant> variants = new ArrayList<>();
        for (List<String> combination : combinations) {
            for (String type : buildTypes) variants.add(new Variant(camel(combination, type), combination, type));
        }
        // With flavors, the Android plugin still adds assembleDebug and assembleRelease over every
        // flavored variant of that build type. Here such a build has neither.
        tasks.put("assemble", variants);
        // With flavors, each flavored variant is its own target: no build-type aggregate over them.
        if (flavorNames.isEmpty()) for (String type : buildTypes) tasks.put("assemble" + capitalize(type), filter(variants, type));
        for (String flavor : flavorNames) {
            tasks.put("assemble" + capitalize(flavor), filter(variants, flavor));
            for (Variant variant : variants) {
                if (variant.flavors().get(0).equals(flavor)) tasks.put("assemble" + capitalize(variant.name()), List.of(variant));
            }
        }
        return tasks;
    }

    private static List<Variant> filter(List<Variant> variants, String part) {
        List<Variant> kept = new ArrayList<>();
        for (Variant variant : variants) if (variant.buildType().equals(part) || variant.flavors().contains(part)) kept.add(variant);
        return kept;
    }

    /** Makes the variant's APKs (one per ABI when ABI splits are on) under build/outputs/apk/. */
    private void assemble(Project project, Variant variant) throws Exception {
        Node android = project.script().get("android");
        Node defaults = android.get("defaultConfig") != null ? android.get("defaultConfig") : new Node("");
        String variantName = capitalize(variant.name());
        String compileSdk = android.value("compileSdk", "compileSdkVersion");
        if (compileSdk == null) throw new Failure("A problem occurred configuring project '" + project.path() + "'.\n> compileSdkVersion is not specified. Please add it to build.gradle");
        compileSdk = compileSdk.replace("android-", "");
        File sdk = sdkDir(project);
        File platform = new File(sdk, "platforms/android-" + compileSdk + "/android.jar");
        if (!platform.isFile()) throw new Failure("Failed to find target with hash string 'android-" + compileSdk + "' in: " + sdk);
        String buildTools = android.value("buildToolsVersion") != null ? android.value("buildToolsVersion") : "34.0.0";
        if (!new File(sdk, "build-tools/" + buildTools).isDirectory()) throw new Failure("Failed to find Build Tools revision " + buildTools);

        File main = new File(project.dir(), "src/main");
        // Only src/main's manifest is used. Flavor, build-type and library manifests are not
        // merged in, as the Android plugin merges them.
        String manifestText = Files.readString(new File(main, "AndroidManifest.xml").toPath());
        String namespace = android.value("namespace");
        if (namespace == null && !manifestText.matches("(?s).*<manifest[^>]*\\spackage=.*")) {
            throw new Failure("A problem occurred configuring project '" + project.path() + "'.\n> Namespace not specified. Specify a namespace in the module's build file.");
        }
        File work = new File(project.dir(), "build/intermediates/synevan/" + variant.name());
        work.mkdirs();
        File manifest = new File(work, "AndroidManifest.xml");
        // aapt wants a package attribute; the namespace gives it where the manifest has none.
        if (!manifestText.matches("(?s).*<manifest[^>]*\\spackage=.*")) manifestText = manifestText.replaceFirst("<manifest", "<manifest package=\"" + namespace + "\"");
        Files.writeString(manifest.toPath(), manifestText);

        // Only defaultConfig is read for applicationId, SDK levels and version. The Android plugin
        // also applies flavor and build-type overrides, such as a flavor's applicationId or
        // applicationIdSuffix, which are ignored here.
        String applicationId = defaults.value("applicationId") != null ? defaults.value("applicationId") : namespace;
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-M", manifest.getPath()));
        if (applicationId != null) Collections.addAll(aapt, "--rename-manifest-package", applicationId);
        addOption(aapt, "--min-sdk-version", defaults.value("minSdk", "minSdkVersion"));
        addOption(aapt, "--target-sdk-version", defaults.value("targetSdk", "targetSdkVersion"));
        addOption(aapt, "--version-code", defaults.value("versionCode"));
        addOption(aapt, "--version-name", defaults.value("versionName"));
        // Source sets in Gradle's order of precedence: build type, flavors, main.
        List<String> sourceSets = new ArrayList<>(List.of(variant.buildType()));
        for (int i = variant.flavors().size() - 1; i >= 0; i--) sourceSets.add(variant.flavors().get(i));
        sourceSets.add("main");
        int resourceDirs = 0;
        for (String set : sourceSets) {
            File res = new File(project.dir(), "src/" + set + "/res");
            if (res.isDirectory()) { Collections.addAll(aapt, "-S", res.getPath()); resourceDirs++; }
        }
        if (resourceDirs > 1) aapt.add("--auto-add-overlay");
        // Assets come from src/main only, where the Android plugin also merges those of the
        // variant's flavor and build-type source sets.
        if (new File(main, "assets").isDirectory()) Collections.addAll(aapt, "-A", new File(main, "assets").getPath());
        File resources = new File(work, "resources.ap_");
        Collections.addAll(aapt, "-I", platform.getPath(), "-F", resources.getPath());
        say("> Task " + project.task("process" + variantName + "Resources"));
        exec(aapt, "Execution failed for task '" + project.task("process" + variantName + "Resources") + "'.\n> Android resource linking failed");

        Node abi = android.get("splits", "abi");
        List<String> abis = new ArrayList<>();
        if (abi != null && "true".equals(abi.value("enable"))) {
            if (abi.get("reset") == null) abis.addAll(ALL_ABIS);
            for (Node include : abi.kids) if (include.name.equals("include")) for (String a : include.args) if (!abis.contains(a)) abis.add(a);
            if ("true".equals(abi.value("universalApk"))) abis.add("universal");
        } else {
            abis.add(null);
        }
        Node type = android.get("buildTypes", variant.buildType());
        // A build type is signed only when it is debug or names signingConfigs.debug. The Android
        // plugin also signs with any other configured signingConfig, which here leaves the APK
        // unsigned.
        boolean signed = variant.buildType().equals("debug") || (type != null && "signingConfigs.debug".equals(type.value("signingConfig")));
        String flavorDir = variant.flavors().isEmpty() ? "" : camel(variant.flavors(), "") + "/";
        File outputs = new File(project.dir(), "build/outputs/apk/" + flavorDir + variant.buildType());
        outputs.mkdirs();
        say("> Task " + project.task("package" + variantName));
        for (String split : abis) {
            StringBuilder name = new StringBuilder(project.name());
            for (String flavor : variant.flavors()) name.append('-').append(flavor);
            if (split != null) name.append('-').append(split);
            name.append('-').append(variant.buildType()).append(signed ? ".apk" : "-unsigned.apk");
            File unsigned = new File(work, split == null ? "unsigned.apk" : "unsigned-" + split + ".apk");
            // No code is compiled or dexed. Each APK holds the resource package plus, per ABI, a
            // small text file named libplaceholder.so rather than a real native library, unlike
            // the APKs the Android plugin packages.
            withNativeLibrary(resources, unsigned, split == null || split.equals("universal") ? abis : List.of(split));
            File apk = new File(outputs, name.toString());
            if (signed) {
                sign(unsigned, apk, project.task("package" + variantName));
            } else {
                Files.copy(unsigned.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        say("> Task " + project.task("assemble" + variantName));
    }

    /** Copies the resource package and adds a placeholder library for each ABI the APK is for. */
    private static void withNativeLibrary(File resources, File apk, List<String> abis) throws IOException {
        try (ZipFile in = new ZipFile(resources); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                ZipEntry copy = new ZipEntry(entry);
                if (copy.getMethod() == ZipEntry.DEFLATED) copy.setCompressedSize(-1);
                out.putNextEntry(copy);
                in.getInputStream(entry).transferTo(out);
                out.closeEntry();
            }
            for (String abi : abis) {
                if (abi == null || abi.equals("universal")) continue;
                out.putNextEntry(new ZipEntry("lib/" + abi + "/libplaceholder.so"));
                out.write(("placeholder native library for " + abi + "\n").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /** Signs with the debug key (v1, JAR signing), making the debug keystore on first use. */
    private static void sign(File unsigned, File apk, String task) throws Exception {
        File bin = new File(System.getProperty("java.home"), "bin");
        File keystore = new File(System.getProperty("user.home"), ".android/debug.keystore");
        if (!keystore.isFile()) {
            keystore.getParentFile().mkdirs();
            exec(List.of(new File(bin, "keytool").getPath(), "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "android",
                "-keypass", "android", "-alias", "androiddebugkey", "-dname", "CN=Android Debug,O=Android,C=US", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "10950", "-noprompt"), "Execution failed for task '" + task + "'.\n> Could not create the debug keystore");
        }
        // Only a v1 JAR signature is made, where the Android plugin also signs with the v2 scheme
        // by default.
        exec(List.of(new File(bin, "jarsigner").getPath(), "-keystore", keystore.getPath(), "-storepass", "android", "-keypass", "android",
            "-sigalg", "SHA256withRSA", "-digestalg", "SHA-256", "-signedjar", apk.getPath(), unsigned.getPath(), "androiddebugkey"),
            "Execution failed for task '" + task + "'.\n> A failure occurred while signing the APK");
    }

    /** The SDK as the Android Gradle plugin finds it: local.properties' sdk.dir, then the environment. */
    private File sdkDir(Project project) throws IOException {
        File local = new File(root, "local.properties");
        if (local.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(local)) { properties.load(in); }
            if (properties.getProperty("sdk.dir") != null) return new File(properties.getProperty("sdk.dir"));
        }
        for (String variable : List.of("ANDROID_HOME", "ANDROID_SDK_ROOT")) {
            String value = System.getenv(variable);
            if (value != null && !value.isEmpty()) return new File(value);
        }
        throw new Failure("A problem occurred configuring project '" + project.path() + "'.\n> SDK location not found. Define a valid SDK location "
            + "with an ANDROID_HOME environment variable or by setting the sdk.dir path in your project's local properties file at '" + local + "'.");
    }

    private static void exec(List<String> command, String failure) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new Failure(failure + "\n" + output.trim());
    }

    private static void addOption(List<String> command, String option, String value) {
        if (value != null) Collections.addAll(command, option, value);
    }

    /** Parses a build script of the DSL subset into a tree of statements. */
    static Node parse(File file) throws IOException {
        Node root = new Node("");
        List<String> tokens = tokens(Files.readString(file.toPath()));
        block(tokens, new int[] {0}, root);
        return root;
    }

    private static void block(List<String> tokens, int[] at, Node parent) {
        while (at[0] < tokens.size()) {
            String token = tokens.get(at[0]++);
            if (token.equals("}")) return;
            if (token.equals("\n") || token.equals(";")) continue;
            if (token.equals("{")) {
                block(tokens, at, new Node(""));
                continue;
            }
            Node node = new Node(text(token));
            while (at[0] < tokens.size()) {
                String arg = tokens.get(at[0]);
                if (arg.equals("}") || arg.equals("\n") || arg.equals(";")) break;
                at[0]++;
                if (arg.equals("{")) {
                    block(tokens, at, node);
                    break;
                }
                node.args.add(text(arg));
            }
            parent.kids.add(node);
        }
    }

    /**
     * Splits a script into words, quoted strings (marked with a leading NUL), braces and statement
     * ends; comments, parentheses, commas, colons and '=' are dropped, and a line continues after a
     * comma or inside parentheses.
     */
    private static List<String> tokens(String source) {
        List<String> tokens = new ArrayList<>();
        int depth = 0;
        boolean afterComma = false;
        for (int i = 0; i < source.length();) {
            char c = source.charAt(i);
            if (source.startsWith("//", i)) {
                while (i < source.length() && source.charAt(i) != '\n') i++;
            } else if (source.startsWith("/*", i)) {
                int end = source.indexOf("*/", i + 2);
                i = end < 0 ? source.length() : end + 2;
            } else if (c == '\'' || c == '"') {
                int end = source.indexOf(c, i + 1);
                if (end < 0) end = source.length();
                tokens.add("\0" + source.substring(i + 1, end));
                i = end + 1;
                afterComma = false;
            } else if ("{};\n".indexOf(c) >= 0) {
                if (c != '\n' || (depth == 0 && !afterComma)) tokens.add(String.valueOf(c));
                if (c != '\n') afterComma = false;
                i++;
            } else if (Character.isWhitespace(c) || "(),:=[]".indexOf(c) >= 0) {
                if (c == '(' || c == '[') depth++;
                if (c == ')' || c == ']') depth = Math.max(0, depth - 1);
                if (c == ',') afterComma = true;
                i++;
            } else {
                int start = i;
                while (i < source.length() && !Character.isWhitespace(source.charAt(i)) && "'\"{}();,:=[]".indexOf(source.charAt(i)) < 0) i++;
                tokens.add(source.substring(start, i));
                afterComma = false;
            }
        }
        return tokens;
    }

    private static String text(String token) {
        return token.startsWith("\0") ? token.substring(1) : token;
    }

    private static String camel(List<String> flavors, String buildType) {
        StringBuilder name = new StringBuilder();
        for (String part : flavors) name.append(name.length() == 0 ? part : capitalize(part));
        return name.length() == 0 ? buildType : name + capitalize(buildType);
    }

    private static String capitalize(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String seconds(long started) {
        return Math.max(1, (System.currentTimeMillis() - started + 999) / 1000) + "s";
    }

    private void say(String line) {
        if (!quiet) System.out.println(line);
    }
}
