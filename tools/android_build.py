#!/usr/bin/env python3
"""The Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

Unpacks every AAR that maven-dependency-plugin copied to target/aars into target/classes,
links the app's and the libraries' resources with Debian's aapt (API 29 framework-res) into
R classes and target/app.ap_, writes Robolectric's test_config.properties, and makes the
backend stand-in's self-signed certificate (target/standin).
"""
import glob, hashlib, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
HOSTS = ["www.backend.example", "backend.example", "gateway.backend.example", "service.example",
         "www.settings-host.example", "www.app-backend.example", "localhost"]


def sh(*cmd):
    subprocess.run(cmd, check=True)


def unpack_aars():
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*", "*.aar"))):
        name = os.path.basename(os.path.dirname(aar))
        out = os.path.join(T, "aar", name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(os.path.join(T, "classes"),
                                     [n for n in z.namelist() if not n.startswith("META-INF/")])
        libs.append(out)
    return libs


def fix_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', "", m.group(0)), text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text, macros


def fix_lib_res(lib, macros_all):
    src = os.path.join(lib, "res")
    dst = os.path.join(T, "libres", os.path.basename(lib))
    if not os.path.isdir(src):
        return None
    if os.path.isdir(dst):
        shutil.rmtree(dst)
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) > 29:
            continue
        shutil.copytree(os.path.join(src, folder), os.path.join(dst, folder))
    if not os.path.isdir(dst):
        return None
    for f in glob.glob(os.path.join(dst, "values*", "*.xml")):
        text, macros = fix_values(open(f, encoding="utf-8").read())
        macros_all.update(macros)
        open(f, "w", encoding="utf-8").write(text)
    return dst


def fix_refs(dirs, macros):
    for d in dirs:
        for f in glob.glob(os.path.join(d, "*", "*.xml")):
            text = open(f, encoding="utf-8").read()
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            new = re.sub(r'\s*android:lStar="[^"]*"', "", new)
            if "/layout" in f or "/menu" in f:
                new = re.sub(r'"@id/', '"@+id/', new)
            if new != text:
                open(f, "w", encoding="utf-8").write(new)


def package_of(lib):
    m = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read())
    return m.group(1)


def link(libs):
    macros, res_dirs, packages = {}, [], []
    for lib in libs:
        d = fix_lib_res(lib, macros)
        if d:
            res_dirs.append(d)
        rtxt = os.path.join(lib, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(package_of(lib))
    fix_refs(res_dirs, macros)
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-A", os.path.join(ROOT, "src/main/assets"), "-I", FRAMEWORK,
            "--extra-packages", ":".join(sorted(set(packages))), "-J", gen, "-F", os.path.join(T, "app.ap_")]
    sh(*cmd)
    sh("javac", "-nowarn", "-d", os.path.join(T, "classes"), *glob.glob(os.path.join(gen, "**", "R.java"), recursive=True))


def test_config():
    d = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ai.joymind.chat\n"
                % (os.path.join(ROOT, "src/main/AndroidManifest.xml"), os.path.join(T, "app.ap_")))


def hosts():
    """stubs/hosts with this checkout's own loopback address, so two checkouts' stand-ins can run at once."""
    n = int(hashlib.md5(ROOT.encode()).hexdigest(), 16)
    own = "127.%d.%d.%d" % (n % 250 + 1, n // 250 % 250, n // 62500 % 250 + 1)
    text = open(os.path.join(ROOT, "stubs", "hosts")).read()
    open(os.path.join(T, "hosts"), "w").write(re.sub(r"^127\.0\.0\.1 (?!localhost)", own + " ", text, flags=re.M))


def certificate():
    d = os.path.join(T, "standin")
    if os.path.exists(os.path.join(d, "trust.jks")):
        return
    os.makedirs(d, exist_ok=True)
    ks, cer = os.path.join(d, "server.jks"), os.path.join(d, "server.cer")
    sh("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
       "-dname", "CN=backend.example", "-ext", "SAN=" + ",".join("dns:" + h for h in HOSTS),
       "-keystore", ks, "-storepass", "standin", "-keypass", "standin")
    sh("keytool", "-exportcert", "-alias", "standin", "-keystore", ks, "-storepass", "standin", "-file", cer)
    sh("keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cer,
       "-keystore", os.path.join(d, "trust.jks"), "-storepass", "standin")


def up_to_date():
    out = os.path.join(T, "app.ap_")
    if not os.path.exists(out) or not os.path.exists(os.path.join(T, "classes", "ai", "joymind", "chat", "R.class")):
        return False
    inputs = [os.path.join(ROOT, "src/main/AndroidManifest.xml")] + glob.glob(os.path.join(ROOT, "src/main/res/**/*"), recursive=True) \
        + glob.glob(os.path.join(ROOT, "src/main/assets/*")) + glob.glob(os.path.join(T, "aars/*/*.aar"))
    return max(os.path.getmtime(f) for f in inputs) < os.path.getmtime(out)


if __name__ == "__main__":
    libs = unpack_aars()
    if not up_to_date():
        link(libs)
    test_config()
    hosts()
    certificate()
