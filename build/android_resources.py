#!/usr/bin/env python3
"""Build step for the Android parts that Maven can't do alone.

Puts each unpacked AAR's classes on the class path (target/classes), rewrites the AARs' res/ where
Debian's aapt 1 rejects newer syntax, runs aapt to make R.java for the app and every library package
plus the resources .ap_, and writes the test_config.properties through which Robolectric finds them.
Usage: android_resources.py TARGET_DIR FRAMEWORK_RES_APK
"""
import os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
aar_dir = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
res_out = os.path.join(target, "aar-res")
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
app_res = os.path.join(root, "src/main/res")
assets = os.path.join(root, "src/main/assets")
os.makedirs(classes, exist_ok=True)

# 0. Each AAR that Maven copied is unpacked once into target/aar/NAME.
aar_files = os.path.join(target, "aar-files")
for name in sorted(os.listdir(aar_files)) if os.path.isdir(aar_files) else []:
    out = os.path.join(aar_dir, name[:-len(".aar")])
    if name.endswith(".aar") and not os.path.isdir(out):
        with zipfile.ZipFile(os.path.join(aar_files, name)) as z:
            z.extractall(out)

libraries = sorted(d for d in os.listdir(aar_dir) if os.path.isdir(os.path.join(aar_dir, d))) if os.path.isdir(aar_dir) else []

# 1. Library classes (classes.jar and libs/*.jar of each AAR) go on the class path.
stamp = os.path.join(target, "aar-classes.stamp")
if not os.path.exists(stamp):
    for lib in libraries:
        jars = [os.path.join(aar_dir, lib, "classes.jar")]
        libs = os.path.join(aar_dir, lib, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if name.endswith(".class") and not name.startswith("META-INF/"):
                        z.extract(name, classes)
    open(stamp, "w").close()

# 2. Library resources, rewritten where aapt 1 refuses them.
QUALIFIER_V = re.compile(r"-v(\d+)(?=-|$)")


def rewrite_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr name="android:lStar"[^>]*/>\s*', "", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    return text


def rewrite_any(text, macros):
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    return text


packages = []
res_dirs = []
for lib in libraries:
    lib_root = os.path.join(aar_dir, lib)
    lib_manifest = os.path.join(lib_root, "AndroidManifest.xml")
    if os.path.exists(lib_manifest):
        match = re.search(r'package="([^"]+)"', open(lib_manifest, encoding="utf-8").read())
        if match and match.group(1) not in packages:
            packages.append(match.group(1))
    src = os.path.join(lib_root, "res")
    if not os.path.isdir(src) or not os.listdir(src):
        continue
    dst = os.path.join(res_out, lib)
    res_dirs.append(dst)
    if os.path.isdir(dst):
        continue
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                text = open(os.path.join(src, folder, f), encoding="utf-8").read()
                macros.update(dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text)))
    for folder in os.listdir(src):
        version = QUALIFIER_V.search(folder)
        if version and int(version.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            out = os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(out, "w", encoding="utf-8").write(rewrite_any(text, macros))

# 3. aapt: R.java for the app and each library package, and the resources .ap_.
gen = os.path.join(target, "generated-sources", "r")
apk = os.path.join(target, "resources.ap_")
os.makedirs(gen, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
           "-J", gen, "-F", apk, "-S", app_res]
for d in res_dirs:
    command += ["-S", d]
if packages:
    command += ["--extra-packages", ":".join(packages)]
if os.path.isdir(assets):
    command += ["-A", assets]
result = subprocess.run(command)
if result.returncode != 0:
    sys.exit(result.returncode)

# 3b. aapt 1 drops android:lStar (newer than its framework), yet androidx.core's compiled code reads
# R.styleable.ColorStateListItem_android_lStar (Snackbar and Material buttons inflate through it):
# the app-namespace lStar's index stands in for it.
for dirpath, _, files in os.walk(gen):
    for f in files:
        path = os.path.join(dirpath, f)
        text = open(path, encoding="utf-8").read()
        match = re.search(r"public static final int ColorStateListItem_lStar = (\d+);", text)
        if match and "ColorStateListItem_android_lStar" not in text:
            alias = match.group(0) + "\n        public static final int ColorStateListItem_android_lStar = " + match.group(1) + ";"
            open(path, "w", encoding="utf-8").write(text.replace(match.group(0), alias))

# 4. Where Robolectric finds the merged resources.
config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w") as config:
    config.write("android_resource_apk=%s\n" % apk)
    config.write("android_merged_manifest=%s\n" % manifest)
    config.write("android_merged_assets=%s\n" % (assets if os.path.isdir(assets) else os.path.join(target, "assets")))
    config.write("android_custom_package=com.dradaria.com\n")
